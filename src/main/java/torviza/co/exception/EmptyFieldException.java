/*
 * Checked exception built from a field name: new EmptyFieldException("usuario") has the message
 * "El campo usuario esta vacio".
 */
package torviza.co.exception;

public class EmptyFieldException extends Exception {

    private String campo;

    public EmptyFieldException(String campo) {
        super("El campo " + campo +" esta vacio");
        this.campo=campo;
    }
}
