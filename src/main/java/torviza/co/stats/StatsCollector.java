/*
 * Holds the shared counters and start time and renders them as a multi-line report, while
 * subclasses decide how counting and reset work. The constructor calls reset so startTime is set
 * before toString or getStartTime can read it.
 */
package torviza.co.stats;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class StatsCollector {
  protected long received;
  protected long served;
  protected long timeouted;
  protected Calendar startTime;
  public StatsCollector() {
    // This dispatches to the subclass's reset before any subclass field initializers run, so reset
    // may rely only on these inherited fields.
    reset();
  }
  
  public abstract long incrementReceived();
  public abstract long incrementServed();
  public abstract long incrementTimeouted();
  public abstract void reset();
  
  @Override
  public String toString()
  {
    String newLine = System.getProperty("line.separator");
    StringBuilder stats = new StringBuilder();

    stats.append("Received processes: ");
    stats.append(received);
    stats.append(newLine);
    stats.append("Served processes: ");
    stats.append(served);
    stats.append(newLine);
    stats.append("Timeouted: ");
    stats.append(timeouted);
    stats.append(newLine);
    stats.append("Start time: ");
    stats.append(new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SS").format(startTime.getTime()));
    stats.append(newLine);
    stats.append("Transcurred secconds: ");
    // Whole seconds since startTime, truncated by integer division: 2,999 ms elapsed prints 2.
    stats.append((GregorianCalendar.getInstance().getTimeInMillis() - startTime.getTimeInMillis())/1000+"");
    stats.append(newLine);

    stats.append("Received processes: ");
    stats.append(received);
    stats.append(newLine);

    return stats.toString();
  }

  public long getReceived() {
    return received;
  }


  public long getServed() {
    return served;
  }


  public Calendar getStartTime() {
    return startTime;
  }


  public long getTimeouted() {
    return timeouted;
  }

  
  
}
