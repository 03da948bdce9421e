/*
 * Checked exception with a fixed English message and a constructor that takes no arguments.
 */
package torviza.co.exception;

public class SocketReadTimeoutException extends Exception {

    public SocketReadTimeoutException() {
        super("Time out while trying to read data from the socket");
    }
}
