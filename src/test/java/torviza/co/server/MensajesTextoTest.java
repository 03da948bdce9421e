package torviza.co.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import torviza.co.exception.EmptyFieldException;
import torviza.co.exception.MessageException;

class MensajesTextoTest {

    private static IncomingMessage parse(String frame) {
        return new IncomingMessage(frame.getBytes());
    }

    @Test
    void parsesTextFrameAndItsItems() {
        IncomingMessage m = parse("<2|0046|1002|G||2011-05-12 10:35:19|1|7149|A|B|>\n\r");
        assertEquals("0046", m.getChecksum());
        assertEquals("1002", m.getOption());
        assertEquals("G", m.getTransmissionMedia());
        assertEquals("2011-05-12 10:35:19", m.getDatetimePos());
        assertEquals("1", m.getIdTrama());
        assertEquals("7149", m.getStation());
        assertEquals(2, m.itemCount());
        assertEquals("B", m.getItem(1));
        assertEquals("9999", parse("<2|9999|1002|G||2011-05-12 10:35:19|1|7149|>").getChecksum());
    }

    @Test
    void rejectsBrokenTextFrames() {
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

    @Test
    void buildStringWritesTheFrameLengthAsChecksum() {
        OutgoingMessage m = new OutgoingMessage();
        m.buildMessage("000042", "00", "OK");
        assertEquals("<0025|000042|0300|00|OK|>\n\r", m.buildString());
    }
}
