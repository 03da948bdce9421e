/*
 * Checked exception that carries only the message text the caller supplies.
 */
package torviza.co.exception;

public class MessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public MessageException(String mensaje) {
        super(mensaje);
    }
}
