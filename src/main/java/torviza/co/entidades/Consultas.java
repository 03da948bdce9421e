/*
 * Mutable holder of the same five String fields as Autenticacion plus a registros collection, all
 * reached through plain accessors with no checks.
 */
package torviza.co.entidades;

import java.util.Vector;

/**
 * Consultas.java
 *
 * Entidad principal utilizada para las respuestas de las consultas
 *
 *
 */
public class Consultas {

    private String codigoRespuesta;
    private String usuario;
    private String estacion;
    private String fechaIso;
    private String mensaje;
    /**
     * Raw Vector: any element type can be stored, and code reading registros must cast each
     * element itself.
     */
    private Vector registros;

    public String getCodigoRespuesta() {
        return codigoRespuesta;
    }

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

    public Vector getRegistros() {
        return registros;
    }

    /**
     * Keeps the Vector reference itself rather than a copy, so later changes through the caller's
     * reference also show through getRegistros, and the other way round.
     */
    public void setRegistros(Vector registros) {
        this.registros = registros;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

}
