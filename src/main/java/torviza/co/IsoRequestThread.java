/*
 * Sends one randomized ISO 8583 0200 message over a fresh TCP connection and reports the outcome
 * through LoadTestClient's shared counters. Each run builds a MessageFactory from configISO.xml on
 * the classpath and fills fixed and random fields. It then prefixes the encoded bytes with a
 * two-byte length and sends them through SocketClient. After the reply it may send one fixed text
 * follow-up and may sleep before counting a finish. Errors are logged in the owner's log area and
 * counted.
 */
package torviza.co;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.ConfigParser;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Handles one request per thread: connects, sends one binary ISO 8583 0200 message and reads the
 * reply. It closes its connection and removes its id from the pending table whatever the outcome.
 */
class IsoRequestThread extends Thread {

    /**
     * When true, the thread sleeps 30 seconds after the exchange, keeping its request in the
     * in-progress count that much longer.
     */
    private boolean pause;
    private SocketClient connection;
    private String sourceName;
    private Long requestId;
    private LoadTestClient ui;
    private String suffix;
    private String tag;
    private String note;
    private int index;
    
    final LoadTestClient owner;
    
    public IsoRequestThread(LoadTestClient outer, boolean pause, int port, String server, String sourceName,
            Long requestId, LoadTestClient ui, String suff, String startMode, String conc, int idx) {
        super();
        
        owner = outer;
        this.pause = pause;
        // Only stores host and port; the socket is opened in run.
        this.connection = new SocketClient(port, server);
        this.sourceName = sourceName;
        this.requestId = requestId;
        this.ui = ui;
        this.suffix = suff;
        this.tag = startMode;
        this.note = conc;
        this.index = idx;
    }

    @Override
    public void run() {
        MessageFactory mfact;
        IsoMessage m;

        try {
            connection.connect();
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Truncates to 0 through 274; the checks below pad it to three digits, so 7 becomes
            // "007" and 42 becomes "042".
            String serialNumber = ((int)(Math.random() * 275)) + "" ;
            // Ranges from 1 through 9999 and is padded below to four digits: 5 becomes "0005".
            String sequenceNumber =  ((int)((Math.random() * 9999) + 1)) + ""; 
            String numFraccion = (1+ ((int)(Math.random()*3))) + "" ; 

            if (serialNumber.length()== 1) 
            {serialNumber =  "00" + serialNumber; } 
            if (serialNumber.length()== 2) 
            {serialNumber =  "0" + serialNumber; } 
            if (sequenceNumber.length()== 1) 
            {sequenceNumber =  "000" + sequenceNumber; } 
            if (sequenceNumber.length()== 2) 
            {sequenceNumber =  "00" + sequenceNumber; } 
            if (sequenceNumber.length()== 3) 
            {sequenceNumber =  "0" + sequenceNumber; } 
            System.out.println("#### Serie: " + serialNumber + " numero: " + sequenceNumber + " fraccion: " + numFraccion) ;
            
            // Parsed again on every run, so each thread gets its own factory.
            mfact = ConfigParser.createFromClasspathConfig("configISO.xml");
            mfact.setUseBinaryMessages(true);
            m = mfact.newMessage(0x200);
            m.setBinary(true);
            mfact.setUseBinaryMessages(true);
            m.setIsoHeader("00000");
            m.setValue(3, "200800", IsoType.NUMERIC, 6);
            Date date = new Date();

            m.setValue(7, new SimpleDateFormat("yyyyMMddHH").format(date), IsoType.NUMERIC, 10);
            m.setValue(11, "1", IsoType.NUMERIC, 6);
            m.setValue(12, new Date(), IsoType.TIME, 0);
            m.setValue(13, new Date(), IsoType.DATE4, 0);
            m.setValue(41, "2H004115", IsoType.ALPHA, 8);
            // Each LLLVAR length passed is the length of its own value, so the encoded length
            // prefix stays in step with the data.
            m.setValue(48, "500003|89571011009123758601|0021|25531", IsoType.LLLVAR, "500003|89571011009123758601|0021|25531".length());
            m.setValue(60, "16|" + sequenceNumber + "|" + serialNumber + "|" + numFraccion + "|71265394|true|EXTR|"+suffix, IsoType.LLLVAR, ("16|" + sequenceNumber + "|" + serialNumber + "|" + numFraccion + "|71265394|true|EXTR" + "|"+suffix).length());
            m.setValue(64, 0, IsoType.NUMERIC, 16);
            Integer messageLength = m.writeData().length;
            // Big-endian length prefix: a 300-byte message gives 1 and 44, since 1 * 256 + 44 =
            // 300.
            byte [] header = {(byte)(messageLength / 256), (byte)(messageLength % 256)};
            byte [] frame = new byte [header.length + m.writeData().length];
            System.arraycopy(header, 0, frame, 0, header.length);
            System.arraycopy(m.writeData(), 0, frame, header.length, m.writeData().length);
            // Bytes 2 to 6 hold the five-character ISO header set above, which writeData places
            // first; they are sent as zero bytes.
            frame[2] = 0;
            frame[3] = 0;
            frame[4] = 0;
            frame[5] = 0;
            frame[6] = 0;
            connection.sendBytes(frame);
            
            Calendar c = GregorianCalendar.getInstance();
            System.out.println(dateFormat.format(c.getTime()) + " - C - " + frame.toString());

            String response = connection.receive();
            // A reply shorter than ten characters makes substring throw, and the generic catch
            // logs that and counts it as an error.
            if (response.substring(6, 10).equalsIgnoreCase("1001")){
                String req2 = "<2|0042|1002|G||2011-05-12 10:35:19|1|7149|>";
                connection.send(req2);
            }
            if (pause){
                Thread.sleep(30000);
            }
            // Reached only if every step above succeeded.
            LoadTestClient.incrementFinished();
        } catch (IOException ex) {
            owner.logArea.append(ex.getMessage() + System.getProperty("line.separator") + Arrays.toString(ex.getStackTrace()) + System.getProperty("line.separator"));
            LoadTestClient.incrementErrors();
        } catch (Exception ex) {
            owner.logArea.append(ex.getMessage() + System.getProperty("line.separator") + Arrays.toString(ex.getStackTrace()) + System.getProperty("line.separator"));
            LoadTestClient.incrementErrors();
        } finally{
            // Runs on both success and failure, so the connection is always closed and the
            // in-progress count always drops.
            try {
                // A failing disconnect also counts as an error, so a run that finished can add an
                // error too.
                connection.disconnect();
            } catch (IOException ex) {
                owner.logArea.append(ex.getMessage() + System.getProperty("line.separator") + Arrays.toString(ex.getStackTrace()) + System.getProperty("line.separator"));
                LoadTestClient.incrementErrors();
            }
            // Still runs after a disconnect failure, because that exception is caught above.
            ui.removePending(requestId);
        }
    }
}
