/*
 * Checks that CountingProcessStats counts received, served and timed-out events and that reset
 * zeroes all three. Also checks that DefaultStatsCollector returns -1 from incrementTimeouted and
 * prints a start time.
 */
package torviza.co.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ContadoresTest {

    @Test
    void countingStatsCountAndReset() {
        CountingProcessStats stats = new CountingProcessStats();
        stats.incrementReceived();
        stats.incrementReceived();
        stats.incrementServed();
        // incrementTimeouted returns the new count, so the first call gives 1.
        assertEquals(1, stats.incrementTimeouted());
        assertEquals(2, stats.getReceived());
        assertEquals(1, stats.getServed());
        stats.reset();
        assertEquals(0, stats.getReceived() + stats.getServed() + stats.getTimeouted());
        assertEquals(-1, new DefaultStatsCollector().incrementTimeouted());
        assertTrue(new DefaultStatsCollector().toString().contains("Start time: "));
    }
}
