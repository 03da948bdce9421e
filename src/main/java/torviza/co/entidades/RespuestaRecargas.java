/*
 * Mutable holder of thirty fields: twenty-two Strings, one Integer, six primitive longs and one
 * BigDecimal, each with a plain getter and setter. No method derives one field from another or
 * checks a value, so every getter returns just what its setter last stored, or the Java default
 * when nothing was set.
 */
package torviza.co.entidades;

import java.math.BigDecimal;

/**
 * RespuestaRecargas.java
 *
 * Entidad donde se almacena los resultados de las recargas y pagos de servicios
 *
 *
 */
public class RespuestaRecargas {

    /**
     * codigoRespuesta, usuario, estacion, fechaIso and mensaje repeat the five String fields that
     * every other holder in this package carries, so the same values can be copied across response
     * types.
     */
    private String codigoRespuesta;
    private String usuario;
    private String estacion;
    private String fechaIso;
    private String nombreEmpresa;
    private String nitEmpresa;
    private String lineaAtencion;
    /**
     * Integer rather than int, so getCodigoProducto returns null until set; unboxing that null
     * into an int throws NullPointerException.
     */
    private Integer codigoProducto;
    private String nombreProducto;
    /**
     * valorTx, like costo below, is kept as text; no parsing or numeric check happens here, so any
     * String, empty included, is accepted.
     */
    private String valorTx;
    private String abonadoTx;
    private String refProveedor;
    private String pin;
    private String idCliente;
    private String nombreCliente;
    private String nroFactura;
    private String descripcion;
    private String instructivo;
    private String costo;
    private String convenio;
    private String detalle;
    /**
     * fechaTx is also plain text; no date parsing or format rule is enforced by this class.
     */
    private String fechaTx;
    private String mensaje;
    /**
     * The six long fields are primitives that start at 0, so a new instance returns 0 from
     * getSaldo, and an unset amount cannot be told apart from a real zero.
     */
    private long saldo;
    private long comision;
    private long comisionPromotor;
    private long cupo;
    private long valorDisponible;
    private long valorCredito;
    /**
     * Unlike the long amounts above, valorRecaudo is a BigDecimal that starts as null, so callers
     * must check for null before doing arithmetic on it.
     */
    private BigDecimal valorRecaudo;

    public String getCodigoRespuesta() {
        return codigoRespuesta;
    }

    public void setCodigoRespuesta(String codigoRespuesta) {
        this.codigoRespuesta = codigoRespuesta;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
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

    public String getNombreEmpresa() {
        return nombreEmpresa;
    }

    public void setNombreEmpresa(String nombreEmpresa) {
        this.nombreEmpresa = nombreEmpresa;
    }

    public String getNitEmpresa() {
        return nitEmpresa;
    }

    public void setNitEmpresa(String nitEmpresa) {
        this.nitEmpresa = nitEmpresa;
    }

    public String getLineaAtencion() {
        return lineaAtencion;
    }

    public void setLineaAtencion(String lineaAtencion) {
        this.lineaAtencion = lineaAtencion;
    }

    public Integer getCodigoProducto() {
        return codigoProducto;
    }

    /**
     * Null is accepted and stored as is.
     */
    public void setCodigoProducto(Integer codigoProducto) {
        this.codigoProducto = codigoProducto;
    }

    public String getNombreProducto() {
        return nombreProducto;
    }

    public void setNombreProducto(String nombreProducto) {
        this.nombreProducto = nombreProducto;
    }

    public String getValorTx() {
        return valorTx;
    }

    public void setValorTx(String valorTx) {
        this.valorTx = valorTx;
    }

    public String getAbonadoTx() {
        return abonadoTx;
    }

    public void setAbonadoTx(String abonadoTx) {
        this.abonadoTx = abonadoTx;
    }

    public String getRefProveedor() {
        return refProveedor;
    }

    public void setRefProveedor(String refProveedor) {
        this.refProveedor = refProveedor;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getIdCliente() {
        return idCliente;
    }

    public void setIdCliente(String idCliente) {
        this.idCliente = idCliente;
    }

    public String getNombreCliente() {
        return nombreCliente;
    }

    public void setNombreCliente(String nombreCliente) {
        this.nombreCliente = nombreCliente;
    }

    public String getNroFactura() {
        return nroFactura;
    }

    public void setNroFactura(String nroFactura) {
        this.nroFactura = nroFactura;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getInstructivo() {
        return instructivo;
    }

    public void setInstructivo(String instructivo) {
        this.instructivo = instructivo;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    public String getFechaTx() {
        return fechaTx;
    }

    public void setFechaTx(String fechaTx) {
        this.fechaTx = fechaTx;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public long getSaldo() {
        return saldo;
    }

    /**
     * The long setters accept any value, negatives included; no range or sign check is applied, so
     * setSaldo(-100) followed by getSaldo returns -100.
     */
    public void setSaldo(long saldo) {
        this.saldo = saldo;
    }

    public long getComision() {
        return comision;
    }

    public void setComision(long comision) {
        this.comision = comision;
    }

    public long getComisionPromotor() {
        return comisionPromotor;
    }

    public void setComisionPromotor(long comisionPromotor) {
        this.comisionPromotor = comisionPromotor;
    }

    public long getCupo() {
        return cupo;
    }

    public void setCupo(long cupo) {
        this.cupo = cupo;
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

    public BigDecimal getValorRecaudo() {
        return valorRecaudo;
    }

    /**
     * Keeps the passed reference; BigDecimal is immutable, so sharing it cannot change the stored
     * amount afterwards.
     */
    public void setValorRecaudo(BigDecimal valorRecaudo) {
        this.valorRecaudo = valorRecaudo;
    }

    public String getConvenio() {
        return convenio;
    }

    public void setConvenio(String convenio) {
        this.convenio = convenio;
    }

    public String getDetalle() {
        return detalle;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }
}
