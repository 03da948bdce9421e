/*
 * Swing window that drives a load test against a socket server and shows its progress. The
 * constructor lays out the form and then starts a StatusUpdater thread, which copies the static
 * counters and the size of pendingRequests into read-only fields. A Start click first makes one
 * blocking sendRecharge call through Servicios, then startLoadRun hands the parsed form values to
 * a LoadRunThread. Request threads such as IsoRequestThread report back through the synchronized
 * static increment methods and removePending, and append failures to logArea. Reset zeroes the
 * counters, table and log; closing the window sets the flag that ends the updater loop.
 */
package torviza.co;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import torviza.co.entidades.RespuestaRecargas;
import torviza.co.servicios.Servicios;

public class LoadTestClient extends javax.swing.JFrame {
    /**
     * Keyed by request id; its size is the in-progress count, and IsoRequestThread removes its own
     * id when it ends. Hashtable methods are synchronized, so request threads can remove entries
     * concurrently.
     */
    Hashtable pendingRequests = new Hashtable();
    /**
     * Set by startLoadRun; while it is true, the updater refreshes the elapsed-time field.
     */
    boolean running = false;
    private Random random = new Random();
    private Thread worker;
    /**
     * Set when the window starts closing; StatusUpdater polls it to stop.
     */
    boolean closing = false;
    /**
     * These counters are static, so every window and every request thread shares them; the
     * incrementers below update them under the class lock.
     */
    static long totalProcesses = 0;
    static long finishedOk = 0;
    /**
     * Wall-clock milliseconds when the last run started, or zero after a reset.
     */
    long startTime = 0;
    static long errorCount = 0;
    private static long sentCount = 0;
    private static long receivedCount = 0;
    private static long elapsedTime = 0;
    private static String statusText;
    private static long lastTime = 0;
    private static int mode;
    private static String label;
    private static boolean enabled = true;
    private static boolean debug = false;
        
    private Servicios services;
    
    /**
     * initComponents must finish before the updater starts, because the updater writes to the
     * fields it creates from its very first pass.
     */
    public LoadTestClient() {
        super("Cliente de carga");
        initComponents();
        
        worker = new StatusUpdater(this);
        worker.start();        
    }
    
    
    /**
     * Removing an absent id, for example after a reset cleared the table, leaves the table
     * unchanged.
     */
    protected void removePending(Long id) {
        pendingRequests.remove(id);
    }
    
    /**
     * Static synchronized, so each increment holds the LoadTestClient class lock and returns the
     * new value; after a reset the count starts again from 1.
     */
    protected static synchronized long incrementTotal() {
        return ++totalProcesses;
    }
    
    protected static synchronized long incrementFinished() {
        return ++finishedOk;
    }
    
    protected static synchronized long incrementErrors() {
        return ++errorCount;
    }
    
    /**
     * Passes with a chance out of 100: chance 30 passes for draws 0 through 29, 0 or less never
     * passes, and 100 or more always does.
     */
    private boolean rollPercent(int chance) {
        return random.nextInt(100) < chance;
    }
    
    
    private void initComponents() {
        statsPanel = new javax.swing.JPanel();
        runningLabel = new javax.swing.JLabel();
        runningField = new javax.swing.JTextField();
        finishedLabel = new javax.swing.JLabel();
        finishedField = new javax.swing.JTextField();
        totalLabel = new javax.swing.JLabel();
        totalField = new javax.swing.JTextField();
        timeLabel = new javax.swing.JLabel();
        timeField = new javax.swing.JTextField();
        errorsLabel = new javax.swing.JLabel();
        errorsField = new javax.swing.JTextField();
        topPanel = new javax.swing.JPanel();
        startButton = new javax.swing.JButton();
        configPanel = new javax.swing.JPanel();
        serverLabel = new javax.swing.JLabel();
        serverField = new javax.swing.JTextField();
        portLabel = new javax.swing.JLabel();
        portField = new javax.swing.JTextField();
        concurrencyLabel = new javax.swing.JLabel();
        concurrencyField = new javax.swing.JTextField();
        clientNameLabel = new javax.swing.JLabel();
        clientNameField = new javax.swing.JTextField();
        initialSeqLabel = new javax.swing.JLabel();
        initialSeqField = new javax.swing.JTextField();
        finalSeqLabel = new javax.swing.JLabel();
        finalSeqField = new javax.swing.JTextField();
        bottomPanel = new javax.swing.JPanel();
        resetButton = new javax.swing.JButton();
        logScroll = new javax.swing.JScrollPane();
        logArea = new javax.swing.JTextArea();

        // JFrame notifies window listeners before applying the close operation, so
        // WindowCloseListener sets closing before the exit.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Recargas Celular");
        setResizable(false);
        addWindowListener(new WindowCloseListener(this));

        // Five label-and-field pairs fill five of the six rows.
        statsPanel.setLayout(new java.awt.GridLayout(6, 2));

        runningLabel.setText("Procesos en curso");
        statsPanel.add(runningLabel);

        runningField.setEditable(false);
        statsPanel.add(runningField);

        finishedLabel.setText("Procesos finalizados OK");
        statsPanel.add(finishedLabel);

        finishedField.setEditable(false);
        statsPanel.add(finishedField);

        totalLabel.setText("Total procesos");
        statsPanel.add(totalLabel);

        totalField.setEditable(false);
        statsPanel.add(totalField);

        timeLabel.setText("Tiempo (seg)");
        statsPanel.add(timeLabel);

        timeField.setEditable(false);
        statsPanel.add(timeField);

        errorsLabel.setText("Errores");
        statsPanel.add(errorsLabel);

        errorsField.setEditable(false);
        statsPanel.add(errorsField);

        getContentPane().add(statsPanel, java.awt.BorderLayout.CENTER);

        topPanel.setLayout(new java.awt.BorderLayout());

        startButton.setLabel("Iniciar");
        startButton.addActionListener(new StartButtonListener(this));
        topPanel.add(startButton, java.awt.BorderLayout.PAGE_END);

        configPanel.setAlignmentY(0.0F);
        configPanel.setAutoscrolls(true);
        configPanel.setDebugGraphicsOptions(javax.swing.DebugGraphics.NONE_OPTION);
        configPanel.setMaximumSize(null);
        configPanel.setPreferredSize(new java.awt.Dimension(218, 250));
        // Six label-and-field pairs fill six of the ten rows.
        configPanel.setLayout(new java.awt.GridLayout(10, 2));

        serverLabel.setText("Servidor");
        configPanel.add(serverLabel);

        // Host and port default from the recargas.host and recargas.port system properties.
        // sendRecharge reads the same properties with its own fallbacks, so setting them points
        // both at one server.
        serverField.setText(System.getProperty("recargas.host", "10.201.30.4"));
        serverField.setMaximumSize(null);
        serverField.addActionListener(new ServerFieldListener(this));
        configPanel.add(serverField);

        portLabel.setText("Puerto");
        configPanel.add(portLabel);

        portField.setText(System.getProperty("recargas.port", "8082"));
        portField.addActionListener(new PortFieldListener(this));
        configPanel.add(portField);

        concurrencyLabel.setText("Solicitudes simultáneas");
        configPanel.add(concurrencyLabel);

        // The concurrency value goes to LoadRunThread as text and is not parsed here.
        concurrencyField.setText("30");
        configPanel.add(concurrencyField);

        clientNameLabel.setText("Nombre cliente");
        configPanel.add(clientNameLabel);

        clientNameField.setText("Cliente 1");
        configPanel.add(clientNameField);

        initialSeqLabel.setText("Consecutivo Inicial");
        configPanel.add(initialSeqLabel);

        // The initial and final sequence values are parsed as long when Start is clicked.
        initialSeqField.setText("226004");
        configPanel.add(initialSeqField);

        finalSeqLabel.setText("Consecuivo Final");
        configPanel.add(finalSeqLabel);

        finalSeqField.setText("226010");
        configPanel.add(finalSeqField);

        topPanel.add(configPanel, java.awt.BorderLayout.CENTER);

        getContentPane().add(topPanel, java.awt.BorderLayout.NORTH);

        bottomPanel.setLayout(new java.awt.BorderLayout());

        resetButton.setText("Reiniciar contadores");
        resetButton.addActionListener(new ResetButtonListener(this));
        bottomPanel.add(resetButton, java.awt.BorderLayout.NORTH);

        logArea.setColumns(20);
        logArea.setRows(5);
        // Collects stack traces appended by request threads, by the updater and by failed parsing.
        logScroll.setViewportView(logArea);

        bottomPanel.add(logScroll, java.awt.BorderLayout.CENTER);

        getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);

        // Sizes the frame to its preferred layout, which then stays fixed because
        // setResizable(false) was set above.
        pack();
    }

    private void serverFieldActionPerformed(java.awt.event.ActionEvent evt) {
    }

    /**
     * Runs on the event thread for each Start click and blocks it until recargas returns. The
     * server comes from the settings recargas.host and recargas.port (by default 203.0.113.10 and
     * 7777); the request arguments are fixed here and are not read from the form fields.
     */
    final void sendRecharge(java.awt.event.ActionEvent evt) {
            try {
                // A runtime failure while building the service goes to the outer catch. Any failure
                // of the call itself is logged by the inner catch, and nothing is rethrown.
                Servicios s = new Servicios(System.getProperty("recargas.host", "203.0.113.10"), Integer.getInteger("recargas.port", 7777), "56635");

                try {
                    RespuestaRecargas rspta = s.recargas("TESTPOS", "15515515", 112, "222", 20000, 1);
                      System.out.println(rspta.getMensaje());
                } catch (Exception ex) {
                    Logger.getLogger(LoadTestClient.class.getName()).log(Level.SEVERE, null, ex);
                }

                
            } catch (RuntimeException ex) {
                Logger.getLogger(LoadTestClient.class.getName()).log(Level.SEVERE, null, ex);
            }
    }

    /**
     * Reads the form on the event thread and starts the load run off it. A field that is not a
     * number is logged and counted as an error, and nothing is sent.
     */
    final void startLoadRun(java.awt.event.ActionEvent evt) {
        try {
            // Port and both sequence bounds are parsed before the thread is built, so one bad
            // field starts nothing and leaves startTime and running unchanged. For example, " 8082
            // " is trimmed to 8082, while "80a" is logged.
            Thread run = new LoadRunThread(this, serverField.getText().trim(), Integer.parseInt(portField.getText().trim()),
                    concurrencyField.getText(), clientNameField.getText(),
                    Long.parseLong(initialSeqField.getText().trim()), Long.parseLong(finalSeqField.getText().trim()));
            // Recorded just before start, so the elapsed time covers the whole run.
            startTime = System.currentTimeMillis();
            running = true;
            run.start();
        } catch (NumberFormatException ex) {
            logArea.append(ex.getMessage() + System.getProperty("line.separator") + Arrays.toString(ex.getStackTrace()) + System.getProperty("line.separator"));
            // Counted like a request failure, so a typo in the form raises the error total.
            incrementErrors();
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        closing = true;
    }

    final void resetButtonActionPerformed(java.awt.event.ActionEvent evt) {
        finishedOk = 0;
        finishedField.setText(finishedOk + "");
        // Clearing the table zeroes the in-progress count while request threads may still be
        // running; their later removePending calls find nothing to remove.
        pendingRequests.clear();
        runningField.setText(pendingRequests.size() + "");
        totalProcesses = 0;
        totalField.setText(totalProcesses + "");
        startTime = 0;
        timeField.setText(startTime + "");
        errorCount = 0;
        errorsField.setText(errorCount + "");
        logArea.setText("");
        
    }
    
    final void portFieldActionPerformed(java.awt.event.ActionEvent evt) {
    }
        
    public static void main(String[] args) {
        // Builds the window on the Swing event thread rather than on the main thread.
        java.awt.EventQueue.invokeLater(new AppLauncher());
    }
    
    // Variables declaration - do not modify
    private javax.swing.JPanel bottomPanel;
    private javax.swing.JPanel configPanel;
    private javax.swing.JLabel clientNameLabel;
    private javax.swing.JTextField clientNameField;
    private javax.swing.JLabel concurrencyLabel;
    private javax.swing.JTextField concurrencyField;
    /**
     * Fields without private are written from other threads by StatusUpdater and by the request
     * threads.
     */
    javax.swing.JTextField errorsField;
    private javax.swing.JLabel errorsLabel;
    private javax.swing.JTextField finalSeqField;
    private javax.swing.JLabel finalSeqLabel;
    private javax.swing.JLabel finishedLabel;
    javax.swing.JTextField finishedField;
    private javax.swing.JTextField initialSeqField;
    private javax.swing.JLabel initialSeqLabel;
    javax.swing.JTextArea logArea;
    private javax.swing.JScrollPane logScroll;
    private javax.swing.JLabel portLabel;
    private javax.swing.JTextField portField;
    private javax.swing.JButton resetButton;
    javax.swing.JTextField runningField;
    private javax.swing.JLabel runningLabel;
    private javax.swing.JTextField serverField;
    private javax.swing.JLabel serverLabel;
    private javax.swing.JButton startButton;
    private javax.swing.JPanel statsPanel;
    javax.swing.JTextField timeField;
    private javax.swing.JLabel timeLabel;
    javax.swing.JTextField totalField;
    private javax.swing.JLabel totalLabel;
    private javax.swing.JPanel topPanel;
    // End of variables declaration

    public Servicios getServices() {
        // The constructor leaves this null until setServices is called.
        return services;
    }

    public void setServices(Servicios services) {
        this.services = services;
    }

    // Lets the separate listener classes reach the private handlers
    static void fireWindowClosing(LoadTestClient client, java.awt.event.WindowEvent evt) {
        client.formWindowClosing(evt);
    }

    static void fireServerFieldAction(LoadTestClient client, java.awt.event.ActionEvent evt) {
        client.serverFieldActionPerformed(evt);
    }

}
