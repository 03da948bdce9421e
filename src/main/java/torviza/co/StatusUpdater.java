/*
 * Polls LoadTestClient's static counters and the pending table size from its own thread and writes
 * them into the read-only fields. Elapsed time is shown only while running is set. An interrupt is
 * logged and counted as an error, and the loop keeps going.
 */
package torviza.co;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

// Refreshes the counters shown in the window every half second until it closes
class StatusUpdater extends Thread {
    final LoadTestClient owner;
    
    StatusUpdater(LoadTestClient outer)
    {
        super();
        owner=outer;
    }

    @Override
    public void run() {
        while(!owner.closing){
            try {
                owner.finishedField.setText(LoadTestClient.finishedOk + "");
                owner.runningField.setText(owner.pendingRequests.size() + "");
                owner.totalField.setText(LoadTestClient.totalProcesses + "");
                owner.errorsField.setText(LoadTestClient.errorCount + "");
                
                if(owner.running){
                    Calendar now = GregorianCalendar.getInstance();
                    // Whole seconds by integer division: 2,750 ms since start shows 2.
                    owner.timeField.setText(((now.getTimeInMillis() - owner.startTime)/1000) + "");
                }
        
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                owner.logArea.append(ex.getMessage() + System.getProperty("line.separator") + Arrays.toString(ex.getStackTrace()) + System.getProperty("line.separator"));
                LoadTestClient.incrementErrors();
            }
        }
    }
}
