/*
 * Forwards action events from the port field to LoadTestClient's portFieldActionPerformed handler.
 */
package torviza.co;

class PortFieldListener
        implements java.awt.event.ActionListener {

    final LoadTestClient owner;

    PortFieldListener(LoadTestClient outer) {
        owner = outer;
    }

    public void actionPerformed(java.awt.event.ActionEvent evt) {
        owner.portFieldActionPerformed(evt);
    }
}
