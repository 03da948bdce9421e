package torviza.co;

/**
 * Each Start click sends one recharge request through sendRecharge, then starts the load run.
 */
class StartButtonListener implements java.awt.event.ActionListener {
    final LoadTestClient owner;
    
    StartButtonListener(LoadTestClient outer)
    {
        owner=outer;
    }
        
    public void actionPerformed(java.awt.event.ActionEvent evt)
    {
    owner.sendRecharge(evt);
    owner.startLoadRun(evt);
    }
    
}
