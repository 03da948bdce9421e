/*
 * Mutable holder of the five shared String fields plus six long amounts, each read and written
 * through plain accessors that neither validate nor compute anything.
 */
package torviza.co.entidades;

/**
 * SaldoCupo.java
 *
 * Entidad donde se almacena el resultado de la consulta al saldo del aliado
 *
 *
 */
public class SaldoCupo {

    private String codigoRespuesta;
    private String usuario;
    private String estacion;
    private String fechaIso;
    private String mensaje;
    /**
     * All six amounts are primitive longs starting at 0, so a new instance reports 0 for each
     * until its setter runs, and an unset amount looks the same as a real zero.
     */
    private long valorSaldo;
    private long valorCupo;
    private long valorComision;
    private long valorPromotor;
    /**
     * valorDisponible is stored only as given; nothing here derives it from valorSaldo, valorCupo
     * or the others, so after setValorSaldo(500) the value from getValorDisponible is still
     * whatever it was before.
     */
    private long valorDisponible;
    private long valorCredito;

    /**
     * The String getters return null for any field whose setter has not been called.
     */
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

    public long getValorCupo() {
        return valorCupo;
    }

    /**
     * Setters accept any long, negatives included, with no range check or overflow handling.
     */
    public void setValorCupo(long valorCupo) {
        this.valorCupo = valorCupo;
    }

    public long getValorSaldo() {
        return valorSaldo;
    }

    public void setValorSaldo(long valorSaldo) {
        this.valorSaldo = valorSaldo;
    }

    public long getValorDisponible() {
        return valorDisponible;
    }

    public void setValorDisponible(long valorDisponible) {
        this.valorDisponible = valorDisponible;
    }

    public long getValorCredito() {
        return valorCredito;
    }

    public void setValorCredito(long valorCredito) {
        this.valorCredito = valorCredito;
    }

    public long getValorComision() {
        return valorComision;
    }

    public void setValorComision(long valorComision) {
        this.valorComision = valorComision;
    }

    public long getValorPromotor() {
        return valorPromotor;
    }

    public void setValorPromotor(long valorPromotor) {
        this.valorPromotor = valorPromotor;
    }
}
