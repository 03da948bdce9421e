/*
 * Holds one TCP socket to the configured host and port and moves framed messages over it.
 * sendMessage connects when needed and turns an OutgoingMessage into bytes. In ISO mode it stacks
 * up to three layers, each with a two-byte big-endian length prefix: the ISO frame, a Triple DES
 * layer and a compressed layer. receiveMessage reads one frame through receiveBytes, decompresses
 * it when its prefix matches, decrypts it, and hands the result to IncomingMessage. readResponse
 * instead reads text through the character reader that connect opens. Host and port must be set
 * before the first connect.
 */
package torviza.co.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import torviza.co.exception.SocketReadTimeoutException;
import torviza.co.stats.DefaultStatsCollector;
import torviza.co.stats.StatsCollector;
import torviza.co.utils.CipherUtils;
import torviza.co.utils.HexUtils;

/**
 * Maneja la conexión TCP con el servidor
 */
public class ServerConnection { 
	private Socket socket;
	private BufferedWriter socketWriter;
	private BufferedReader socketReader;
	private int port;
	private String host;
	private BufferedReader responseReader;
	private BufferedWriter responseWriter;
	private OutputStream outputStream;
	private boolean encryptionEnabled = true;
	private boolean compressionEnabled = true;
	/**
	 * Read from the recargas.clave system property when the object is created; both encryption and
	 * decryption use it.
	 */
	private String encryptionKey = System.getProperty("recargas.clave");


	private StatsCollector stats;
	/**
	 * Together with the poll interval, this gives a budget of 120 * 1000 / 1 = 120000 sleeps of at
	 * least 1 ms each.
	 */
	private int timeoutSeconds = 120; // 120 seconds
	private int pollIntervalMs = 1; // 1/1000 of a second

	public ServerConnection() {
		stats = new DefaultStatsCollector();
	}

	/**
	 * Conecta al servidor remoto
	 * @throws IOException
	 */
	public void connect() throws IOException {
		// An open socket is closed with its reader and writer before a new one is opened, so
		// connect also works as reconnect.
		if (socket != null && !socket.isClosed()) {
			socketReader.close();
			socketWriter.close();
			socketReader = null;
			socketWriter = null;
			
			socket.close();
			socket = null;
		}

		socket = new Socket(this.host, this.port);
		// readResponse reads through this reader, while sendMessage and sendBytes write the raw
		// socket stream.
		socketWriter = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	}
	
	/**
	 * Disconnects from the remote server
	 * @throws IOException
	 */
	public void disconnect() throws IOException {
		if (socket != null && !socket.isClosed()) {
			socket.setSoLinger(true, 0); // avoid time_wait
			socket.close();
			socket = null;
		}
	}
	
	/**
	 * Verifica si la conexión al servidor está activa
	 */
	public boolean isConnected() {
		// Both flags reflect only local state, so a socket the peer has closed still counts as
		// connected until it is closed here.
		return this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
	}
	
	/**
	 * Writes the bytes exactly as given: no length prefix, encryption or compression.
	 */
	public void sendBytes(byte[] buff) throws IOException {
		this.socket.getOutputStream().write(buff);
		this.socket.getOutputStream().flush();
	}
	
	public byte[] receiveBytes() throws IOException, InterruptedException, SocketReadTimeoutException {
		byte[] out;
		DataInputStream stream = new DataInputStream(socket.getInputStream());
		int counter = 0;
		// Waits until any byte is readable or the budget runs out. counter keeps its value for the
		// second wait below, so both waits share one budget.
		while (counter < (this.timeoutSeconds * 1000 / this.pollIntervalMs)) {
			if (stream.available() != 0) {
				break;
			} else {
				Thread.sleep(this.pollIntervalMs );
			}
			counter++;
		}
		
		// No data after the wait counts as a timeout in the stats.
		if (stream.available() == 0) {
			this.stats.incrementTimeouted();
			throw new SocketReadTimeoutException();
		} else {
			List lista = new ArrayList();
			// Takes whatever is readable right now, which may be only part of a frame.
			while(stream.available() > 0) {
				lista.add(new Byte(stream.readByte()));
			}

			int size = lista.size();

			byte[] two = new byte[2];
			two[0] = ((Byte)lista.get(0)).byteValue();
			two[1] = ((Byte)lista.get(1)).byteValue();
			// The first two bytes give the announced body length; 0x00 0x40 means 64 bytes follow
			// the prefix.
			int frameLength = Integer.parseInt(HexUtils.bytesToHex(two), 16);
			// A frame split over several segments: the rest that its length announces is polled
			// for within the same timeout.
			while (size < frameLength + 2 && counter < (this.timeoutSeconds * 1000 / this.pollIntervalMs)) {
				if (stream.available() > 0) {
					lista.add(new Byte(stream.readByte()));
					size++;
				} else {
					Thread.sleep(this.pollIntervalMs);
					counter++;
				}
			}
			byte[] to;
			// A frame that arrived exactly whole is kept. In every other case, the last two
			// collected bytes are dropped.
			if ((frameLength + 2) == size) {
				to = new byte[size];
			} else {
				lista.remove(size - 1);
				lista.remove(size - 2);
				to = new byte[size - 2];
			}

			int inc = 0;
			Iterator itr	= lista.iterator();
			while (itr.hasNext()) {
				byte aux = ((Byte)itr.next()).byteValue();
				to[inc++] = aux;
			}
			out = to;
		}
		return out;
	}
	
	/**
	 * Lee la respuesta del servidor
	 * @throws IOException
	 */
	public String readResponse() throws IOException {
		// The first read blocks until at least one character arrives. Further reads happen only
		// while the reader reports ready, so only characters already available are added.
		int bufferSize = 500;
		char[] buffer = new char[bufferSize];
		int leidos = 0;
		StringBuffer sb = new StringBuffer();
		 
		leidos = this.socketReader.read(buffer);
		if (leidos > 0) {
			sb.append(buffer, 0, leidos);
		}
		while (this.socketReader.ready()) {
			leidos = this.socketReader.read(buffer);
			sb.append(buffer, 0, leidos);
		}

		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		System.out.println(df.format(GregorianCalendar.getInstance().getTime()) + " - S - " + sb.toString());

		return sb.toString();
	}

	/**
	 * Envía un mensaje al servidor de acuerdo al formato de la compañía
	 */
	@SneakyThrows
	public void sendMessage(OutgoingMessage msg) {
		// An earlier exchange has disconnected, or the first connect failed: connect again.
		if (!this.isConnected()) {
			this.connect();
		}
		String text = msg.buildString();
		String delimiter = OutgoingMessage.LINE_END;
		// In text mode this is the string from buildString; in ISO mode it is null and gets
		// replaced below.
		byte[] res = text == null ? null : text.getBytes();
		if (msg.isIsoMode()) {
			// writeData has no prefix, so its length is put first as two big-endian bytes: 300
			// gives 0x01 0x2C.
			Integer len = msg.getIsoMessage().writeData().length;
			byte[] twoBytes = new byte[2];
			twoBytes[0] = (byte) (len / 256);
			twoBytes[1] = (byte) (len % 256);
			res = new byte[twoBytes.length + msg.getIsoMessage().writeData().length];
			System.arraycopy(twoBytes, 0, res, 0, twoBytes.length);
			System.arraycopy(msg.getIsoMessage().writeData(), 0, res, twoBytes.length, msg.getIsoMessage().writeData().length);
			// Bytes 2 to 6 hold the five-character ISO header and become zero bytes;
			// IncomingMessage skips these seven leading bytes when parsing.
			res[2] = 0;
			res[3] = 0;
			res[4] = 0;
			res[5] = 0;
			res[6] = 0;
		}

		if (this.encryptionEnabled) {
			try {
				byte[] enc = null;
				// Only ISO frames are encrypted. The whole frame, prefix included, is encrypted,
				// the hex result is turned back into bytes, and that gets its own two-byte length.
				if (msg.isIsoMode()) {
					enc = HexUtils.hexToBytes(CipherUtils.encryptTripleDes(res, this.encryptionKey));
					Integer encLen = enc.length;
					byte[] encTwoBytes = new byte[2];
					encTwoBytes[0] = (byte) (encLen / 256);
					encTwoBytes[1] = (byte) (encLen % 256);
					res = new byte[encTwoBytes.length + enc.length];
					System.arraycopy(encTwoBytes, 0, res, 0, encTwoBytes.length);
					System.arraycopy(enc, 0, res, encTwoBytes.length, enc.length);
				}
			} catch (Exception e) {
				// Encryption failures become an IOException, which SneakyThrows lets out of this
				// method without a declaration.
				throw new IOException("Unable to encrypt outgoing message", e);
			}
		}
		// Compression wraps the encrypted frame in a further length prefix, or the plain ISO frame
		// when encryption is off.
		if (this.compressionEnabled && msg.isIsoMode()) {
			byte[] enc = HexUtils.compress(res);
			Integer encLen = enc.length;
			byte[] encTwoBytes = new byte[2];
			encTwoBytes[0] = (byte) (encLen / 256);
			encTwoBytes[1] = (byte) (encLen % 256);
			res = new byte[encTwoBytes.length + enc.length];
			System.arraycopy(encTwoBytes, 0, res, 0, encTwoBytes.length);
			System.arraycopy(enc, 0, res, encTwoBytes.length, enc.length);
		}

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		bout.write(res);
		// Text frames get LINE_END appended here; ISO frames rely on their length prefix instead.
		if (!msg.isIsoMode()) {
			bout.write(delimiter.getBytes());
		}
		this.outputStream = this.socket.getOutputStream();
		this.outputStream.write(bout.toByteArray());

		// Frames over 1500 bytes wait four seconds between write and flush; an interrupt during
		// the wait is only printed.
		if (res.length > 1500) {
			try {
				Thread.sleep(4000);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		this.outputStream.flush();
		bout.close();
	}

	public IncomingMessage receiveMessage() throws IOException, InterruptedException, SocketReadTimeoutException {
		byte[] in = this.receiveBytes();

		byte[] b = new byte[2];
		b[0] = in[0];
		b[1] = in[1];
		int size = Integer.parseInt(HexUtils.bytesToHex(b), 16);
		// The frame counts as compressed only when compression is on and its prefix matches the
		// rest; the decompressed bytes then replace the whole input.
		if (this.compressionEnabled && size == in.length - 2) {
			byte[] body = Arrays.copyOfRange(in, 2, size + 2);
			in = HexUtils.decompress(body);
		}
		if (this.encryptionEnabled) {
			try {
				byte[] b2 = new byte[2];
				b2[0] = in[0];
				b2[1] = in[1];
				int size2 = Integer.parseInt(HexUtils.bytesToHex(b2), 16);
				byte[] body = Arrays.copyOfRange(in, 2, in.length);
				// A matching prefix selects Triple DES on the body, and the decrypted frame is cut
				// to its own announced length plus two: a prefix of 0x00 0x40 keeps 66 bytes.
				// Otherwise the whole input is decrypted with DES, and the bytes of the resulting
				// string are used.
				if (size2 == body.length) {
					in = body;
					in = HexUtils.hexToBytes(CipherUtils.decryptTripleDes(in, this.encryptionKey));
					byte[] b3 = new byte[2];
					b3[0] = in[0];
					b3[1] = in[1];
					int size3 = Integer.parseInt(HexUtils.bytesToHex(b3), 16);
					in = Arrays.copyOfRange(in, 0, (size3 + 2));
				} else {
					String temp2 = CipherUtils.decryptDes(in, this.encryptionKey);
					in = temp2.getBytes();
				}
			} catch (Exception e) {
				throw new IOException("Unable to decrypt incoming message", e);
			}
		}

		// IncomingMessage tells a prefixed ISO frame from text by checking its first two bytes.
		return new IncomingMessage(in);
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}
}
