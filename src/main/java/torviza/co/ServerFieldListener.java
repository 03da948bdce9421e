/*
 * Passes server-field action events to LoadTestClient through the static fireServerFieldAction,
 * because the target handler is private.
 */
package torviza.co;

class ServerFieldListener implements java.awt.event.ActionListener {
    final LoadTestClient owner;
    
    ServerFieldListener(LoadTestClient outer)
    {
        owner=outer;
    }
        
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
        LoadTestClient.fireServerFieldAction(owner, evt);
    }
    
}
