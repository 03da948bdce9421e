package torviza.co;

import java.util.Arrays;

/**
 * One load run, off the event thread: an IsoRequestThread per consecutive from the initial to the
 * final one inclusive, never more than the concurrency pending at once. running ends when the
 * last one has finished.
 */
class LoadRunThread extends Thread {
    final LoadTestClient owner;
    private final String server;
    private final int port;
    private final String conc;
    private final int concurrency;
    private final String clientName;
    private final long initial;
    private final long last;

    /**
     * Throws NumberFormatException when the concurrency text is not a number.
     */
    LoadRunThread(LoadTestClient outer, String server, int port, String conc, String clientName, long initial, long last) {
        super();
        owner = outer;
        this.server = server;
        this.port = port;
        this.conc = conc;
        this.concurrency = Integer.parseInt(conc.trim());
        this.clientName = clientName;
        this.initial = initial;
        this.last = last;
    }

    @Override
    public void run() {
        try {
            for (long seq = initial; seq <= last; seq++) {
                while (owner.pendingRequests.size() >= concurrency) {
                    Thread.sleep(10);
                }
                Long id = LoadTestClient.incrementTotal();
                Thread request = new IsoRequestThread(owner, false, port, server, clientName, id, owner,
                        seq + "", initial + "", conc, (int) (seq - initial));
                owner.pendingRequests.put(id, request);
                request.start();
            }
            while (!owner.pendingRequests.isEmpty()) {
                Thread.sleep(10);
            }
        } catch (InterruptedException ex) {
            owner.logArea.append(ex.getMessage() + System.getProperty("line.separator") + Arrays.toString(ex.getStackTrace()) + System.getProperty("line.separator"));
            LoadTestClient.incrementErrors();
        }
        owner.running = false;
    }
}
