/*
 * Checks IsoRequestBuilder output field by field: the hour in field 7 under the default time zone,
 * the pipe-joined layout of fields 48 and 60, how amounts are printed, and the messages thrown for
 * null required parameters.
 */
package torviza.co.iso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import com.solab.iso8583.IsoMessage;

class IsoRequestBuilderTest {

    private final IsoRequestBuilder builder = new IsoRequestBuilder();

    @Test
    void field7CarriesThe24HourClock() {
        TimeZone saved = TimeZone.getDefault();
        // Picks a whole-hour offset that makes the local hour 15 right now. For example, at 20:00
        // UTC, floorMod(15 - 20, 24) is 19; that is above 12, so it becomes -5, and 20 - 5 = 15.
        // Keeping the offset within -11 to 12 keeps it a valid ZoneOffset.
        int offset = Math.floorMod(15 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 12 ? offset - 24 : offset)));
        try {
            IsoMessage m = builder.buildSimpleMessage("E1", "u1", 7, "201900", 0x600, "v1");
            // The characters from index 8 onward are the hour, so 15 shows that a 24-hour clock is
            // used and the hour is not written as 03.
            assertEquals("15", m.getObjectValue(7).toString().substring(8));
        } finally {
            // The default time zone is JVM-wide, so it is restored even when the assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    void paymentField60FollowsReferenciaAndValor() {
        // A null referencia is left out of field 60 when the following number is 0, but is written
        // as null when that number is not 0.
        assertEquals("5|WINP|12", builder.buildPaymentMessage("E1", "u1", 5, null, 0, 12, "201100", 0x200, "v1").getObjectValue(60));
        assertEquals("5|A1|WINP|12", builder.buildPaymentMessage("E1", "u1", 5, "A1", 0, 12, "201100", 0x200, "v1").getObjectValue(60));
        assertEquals("5|null|3|WINP|12", builder.buildPaymentMessage("E1", "u1", 5, null, 3, 12, "201100", 0x200, "v1").getObjectValue(60));
        assertEquals("5|A1|3|WINP|7", builder.buildPaymentDetailMessage("E1", "u1", 5, "A1", 0, "3", 7, "202300", 0x200, "v1").getObjectValue(60).toString());
        assertEquals("E1||u1|v1", builder.buildPaymentMessage("E1", "u1", 5, null, 0, 12, "201100", 0x200, "v1").getObjectValue(48));
    }

    @Test
    void amountsAreWrittenInPlainDigits() {
        // 1.0E7 must come out as 10000000 rather than in exponent form, and 12000000.5 keeps its
        // decimal.
        assertEquals("10000000|C1", builder.buildAmountMessage("E1", "u1", 1.0E7, "C1", 1, "202800", 0x600, "v1").getObjectValue(60));
        assertEquals("77|12000000.5", builder.buildChannelAmountMessage("E1", "u1", 77, 12000000.5, 1, "203400", 0x800, "v1").getObjectValue(60));
    }

    @Test
    void missingParametersAreRefused() {
        // Each builder names the null required parameter in its exception message.
        Exception e = assertThrows(Exception.class, () -> builder.buildSimpleMessage(null, "u1", 1, "201900", 0x600, "v1"));
        assertEquals("Falta parametro estacion", e.getMessage());
        e = assertThrows(Exception.class, () -> builder.buildNumberQueryMessage("E1", "u1", null, 1, "200000", 0x800, "v1"));
        assertEquals("Falta parametro numero", e.getMessage());
        e = assertThrows(Exception.class, () -> builder.buildChannelAmountMessage("E1", "u1", null, 1.0, 1, "203400", 0x800, "v1"));
        assertEquals("Falta parametro canal", e.getMessage());
    }
}
