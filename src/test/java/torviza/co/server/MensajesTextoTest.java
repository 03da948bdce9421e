/*
 * Covers how IncomingMessage parses the pipe-delimited text frames and a binary ISO reply, the
 * text OutgoingMessage builds with its checksum, and ServerConnection writing a built message to a
 * socket. Text frames are parsed straight from their bytes. The ISO case builds a reply from
 * configISO.xml on the classpath and frames it with a two-byte length first.
 */
package torviza.co.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.parse.ConfigParser;

import torviza.co.exception.EmptyFieldException;
import torviza.co.exception.MessageException;

class MensajesTextoTest {

    private static IncomingMessage parse(String frame) {
        return new IncomingMessage(frame.getBytes());
    }

    @Test
    void parsesTextFrameAndItsItems() {
        // Values after the id and station become items, A and B here, so itemCount is 2.
        IncomingMessage m = parse("<2|0046|1002|G||2011-05-12 10:35:19|1|7149|A|B|>\n\r");
        assertEquals("0046", m.getChecksum());
        assertEquals("1002", m.getOption());
        assertEquals("G", m.getTransmissionMedia());
        assertEquals("2011-05-12 10:35:19", m.getDatetimePos());
        assertEquals("1", m.getIdTrama());
        assertEquals("7149", m.getStation());
        assertEquals(2, m.itemCount());
        assertEquals("B", m.getItem(1));
        // The same frame body is rejected with checksum 0041 at the end of rejectsBrokenTextFrames
        // but accepted with 9999, and 9999 is kept as the checksum.
        assertEquals("9999", parse("<2|9999|1002|G||2011-05-12 10:35:19|1|7149|>").getChecksum());
    }

    @Test
    void rejectsBrokenTextFrames() {
        // Each frame breaks one rule: no leading <, no | before the closing >, too few fields,
        // version 21, an empty IdTrama, and a checksum that does not match.
        assertThrows(MessageException.class, () -> parse("2|0042|1002|G||2011-05-12 10:35:19|1|7149|>"));
        assertThrows(MessageException.class, () -> parse("<2|0042|1002|G||2011-05-12 10:35:19|1|7149>"));
        assertThrows(MessageException.class, () -> parse("<2|0042|1002|G||2011|>"));
        MessageException version = assertThrows(MessageException.class, () -> parse("<21|0043|1002|G||2011-05-12 10:35:19|1|7149|>"));
        assertTrue(version.getMessage().contains("desactualizado"));
        EmptyFieldException empty = assertThrows(EmptyFieldException.class, () -> parse("<2|0039|1002|G||2011-05-12 10:35:19||7149|>"));
        assertEquals("El campo IdTrama esta vacio", empty.getMessage());
        MessageException checksum = assertThrows(MessageException.class, () -> parse("<2|0041|1002|G||2011-05-12 10:35:19|1|7149|>"));
        assertTrue(checksum.getMessage().startsWith("The checksum does not match"));
    }

    /** A 201300 reply as ServerConnection hands it on: 2-byte length, 5 header bytes, binary ISO. */
    private static IncomingMessage iso(String codigo, String campo60) throws Exception {
        IsoMessage r = ConfigParser.createFromClasspathConfig("configISO.xml").newMessage(0x210);
        r.setBinary(true);
        r.setIsoHeader("00000");
        r.setValue(3, "201300", IsoType.NUMERIC, 6);
        r.setValue(7, "2026121815", IsoType.NUMERIC, 10);
        r.setValue(11, 1, IsoType.NUMERIC, 6);
        if (codigo != null)
            r.setValue(39, codigo, IsoType.ALPHA, 2);
        r.setValue(60, campo60, IsoType.LLLVAR, campo60.length());
        byte[] d = r.writeData();
        byte[] f = new byte[d.length + 2];
        // The length is written big-endian: a 300-byte body, for example, gives bytes 1 and 44.
        f[0] = (byte) (d.length / 256);
        f[1] = (byte) (d.length % 256);
        System.arraycopy(d, 0, f, 2, d.length);
        return new IncomingMessage(f);
    }

    @Test
    void isoReplyKeepsBalanceItemsAndRefusesAMissingCode() throws Exception {
        // Field 60 is split on |, and the empty piece after the last | is not kept as an item.
        // Building the reply without field 39 makes parsing throw NullPointerException.
        assertEquals(Arrays.asList("SALDO:     100.00", "CUPO:     0"), iso("00", "SALDO:     100.00|CUPO:     0|").getItems());
        assertThrows(NullPointerException.class, () -> iso(null, "SALDO:     100.00"));
    }

    @Test
    void buildMessageWritesTheChecksumAndRefusesABrokenIsoBuild() {
        OutgoingMessage m = new OutgoingMessage();
        // The expected text is 25 characters plus \n\r, which is why the socket test reads exactly
        // 27 bytes.
        m.buildMessage("000042", "00", "OK");
        assertEquals("<0025|000042|0300|00|OK|>\n\r", m.buildString());
        // In ISO mode with type 0x210 and a null message, buildMessage must throw
        // IllegalStateException, and the message must not count as built.
        OutgoingMessage fallido = new OutgoingMessage("201100", "E1");
        fallido.setIsoMode(true);
        fallido.setMessageType(0x210);
        assertThrows(IllegalStateException.class, () -> fallido.buildMessage("000042", "00", null));
        assertFalse(fallido.isBuilt());
    }

    @Test
    void textMessageIsSentOverTheConnection() throws Exception {
        try (ServerSocket servidor = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            ServerConnection c = new ServerConnection();
            c.setHost("127.0.0.1");
            c.setPort(servidor.getLocalPort());
            // connect runs before accept; the listen backlog holds the connection until the server
            // side takes it.
            c.connect();
            OutgoingMessage m = new OutgoingMessage();
            m.buildMessage("000042", "00", "OK");
            c.sendMessage(m);
            try (Socket s = servidor.accept()) {
                assertEquals("<0025|000042|0300|00|OK|>\n\r", new String(s.getInputStream().readNBytes(27)));
            }
        }
    }
}
