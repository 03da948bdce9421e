/*
 * Counts received, served and timed-out processes in the inherited fields, returning each new
 * count; increments and reset synchronize on the instance so concurrent updates are not lost.
 */
package torviza.co.stats;

import java.util.GregorianCalendar;

public class CountingProcessStats extends StatsCollector {

  @Override
  public synchronized long incrementReceived() {
    
    return ++received;
  }

  
  @Override
  public synchronized long incrementServed() {
    
    return ++served;
  }


  @Override
  public synchronized long incrementTimeouted() {
    
    return ++timeouted;
  }


  @Override
  public synchronized void reset() {
    received=0;
    served=0;
    timeouted=0;
    startTime=GregorianCalendar.getInstance();
  }
  
}
