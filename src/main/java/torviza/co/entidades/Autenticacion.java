/*
 * Mutable holder of five String values (codigoRespuesta, usuario, estacion, fechaIso and mensaje),
 * each read and written through a plain getter and setter.
 */
package torviza.co.entidades;

public class Autenticacion {

    private String codigoRespuesta;
    private String usuario;
    private String estacion;
    private String fechaIso;
    private String mensaje;

    public String getCodigoRespuesta() {
        return codigoRespuesta;
    }

    /**
     * Setters store what they are given with no null, blank or format check, so any getter returns
     * null for a field never set.
     */
    public void setCodigoRespuesta(String codigoRespuesta) {
        this.codigoRespuesta = codigoRespuesta;
    }

    public String getEstacion() {
        return estacion;
    }

    public void setEstacion(String estacion) {
        this.estacion = estacion;
    }

    public String getFechaIso() {
        return fechaIso;
    }

    public void setFechaIso(String fechaIso) {
        this.fechaIso = fechaIso;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }
}
