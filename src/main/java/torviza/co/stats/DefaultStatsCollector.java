/*
 * Collector that counts nothing: the increments leave the inherited counters at their default zero
 * and return -1, and reset only restarts the clock reported by toString.
 */
package torviza.co.stats;

import java.util.GregorianCalendar;

public class DefaultStatsCollector extends StatsCollector {

  @Override
  public long incrementReceived() {
    
    return -1;
  }

  @Override
  public long incrementServed() {
    
    return -1;
  }

  @Override
  public long incrementTimeouted() {
    
    return -1;
  }

  @Override
  public void reset() {
    startTime=GregorianCalendar.getInstance();
  }

}
