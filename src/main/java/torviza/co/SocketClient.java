/*
 * Holds one TCP connection to a host and port and exchanges text or raw bytes over it. connect
 * must run before any send or receive, since it creates the socket and the buffered reader and
 * writer they use; calling it again first closes an open connection. Text goes through the writer
 * in the platform default charset, while sendBytes writes straight to the socket stream. Host or
 * port changes apply at the next connect.
 */
package torviza.co;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class SocketClient {

    private int port;

    private String host;

    private Socket socket;

    private BufferedWriter writer;

    private BufferedReader reader;

    public SocketClient(int port, String host) {
        this.port = port;
        this.host = host;
    }

    public void connect() throws IOException {
        if (this.socket != null && !this.socket.isClosed()) {
            this.reader.close();
            this.writer.close();

            this.reader = null;
            this.writer = null;

            this.socket.close();
            this.socket = null;
        }
        this.socket = new Socket(host, port);
        this.writer = new BufferedWriter(new OutputStreamWriter(
                this.socket.getOutputStream()));
        this.reader = new BufferedReader(new InputStreamReader(this.socket
                .getInputStream()));
    }

    public void disconnect() throws IOException {
        if (this.socket != null && !this.socket.isClosed()) {
            // Linger on with a zero timeout makes close abort the connection with a reset and drop
            // unsent data, instead of a normal shutdown.
            this.socket.setSoLinger(true, 0);
            this.socket.close();
            this.socket = null;
        }
    }

    public void send(String text) throws IOException {
        this.writer.write(text);
        this.writer.flush();
    }
    
    public void sendBytes(byte[] bytes) throws IOException {
        this.socket.getOutputStream().write(bytes);
        this.socket.getOutputStream().flush();
        
    }
    

    public String receive() throws IOException {
        int size = 500;
        int readed;
        char[] buff = new char[size];
        StringBuffer data = new StringBuffer();
        // Blocks until data arrives or the stream ends; at end of stream read returns -1, nothing
        // is appended and the result is empty.
        readed = this.reader.read(buff);
        if (readed > 0) {
            data.append(buff, 0, readed);
        }
        // Drains only what is already buffered, 500 chars at a time: a 1,200-char reply that is
        // fully buffered is read as 500, 500 and 200. Data arriving later stays for the next call.
        while (this.reader.ready()) {
            readed = this.reader.read(buff);
            data.append(buff, 0, readed);
        }
        
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar c = GregorianCalendar.getInstance();
            System.out.println(dateFormat.format(c.getTime()) + " - S - " + data.toString());
            return data.toString();
        
    }

    public boolean isConnected() {
        return this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @param port
     *            the port to set
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @param host
     *            the host to set
     */
    public void setHost(String host) {
        this.host = host;
    }
}
