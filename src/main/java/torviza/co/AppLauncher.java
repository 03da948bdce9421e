/*
 * Opens a new load-test window; main queues this on the Swing event thread.
 */
package torviza.co;

final class AppLauncher implements Runnable {
    public void run() {
	new LoadTestClient().setVisible(true);
    }
}
