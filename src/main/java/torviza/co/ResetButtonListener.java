/*
 * Forwards each Reset click to LoadTestClient, which zeroes the counters and clears the pending
 * table and log.
 */
package torviza.co;

class ResetButtonListener implements java.awt.event.ActionListener {
    
    final LoadTestClient owner;
    
    ResetButtonListener(LoadTestClient outer)
    {
        owner=outer;
    }
    
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        owner.resetButtonActionPerformed(evt);
    }
    
}
