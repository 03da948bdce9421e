/*
 * Mutable holder of the five shared String fields plus a list named serRecaudosDto, each set and
 * read through plain accessors with no validation.
 */
package torviza.co.entidades;

import java.util.List;

public class Respuesta {

    private String codigoRespuesta;
    private String usuario;
    private String estacion;
    private String fechaIso;
    private String mensaje;
    /**
     * Raw List: nothing here limits its elements to SerRecaudosDto, so readers must cast each
     * entry and any type can be added.
     */
    private List serRecaudosDto;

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



    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public List getSerRecaudosDto() {
        return serRecaudosDto;
    }

    /**
     * Stores the list reference itself, so changes the caller makes to that list afterwards are
     * visible through getSerRecaudosDto.
     */
    public void setSerRecaudosDto(List serRecaudosDto) {
        this.serRecaudosDto = serRecaudosDto;
    }
}
