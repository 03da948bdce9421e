/*
 * Relays the window-closing event to LoadTestClient's private handler, which sets the flag that
 * stops StatusUpdater.
 */
package torviza.co;

class WindowCloseListener extends java.awt.event.WindowAdapter
{
    final LoadTestClient owner;
    
    WindowCloseListener(LoadTestClient outer)
    {
        super();
        owner=outer;
    }
        
    @Override
    public void windowClosing(java.awt.event.WindowEvent evt)
    {
        LoadTestClient.fireWindowClosing(owner, evt);
    }
    
}
