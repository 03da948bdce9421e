/*
 * Mutable holder of six values (two Integers, one BigDecimal and three Strings), each with a plain
 * getter and setter and no validation.
 */
package torviza.co.entidades;

import java.math.BigDecimal;

public class SerRecaudosDto {

    /**
     * idProducto and estado are Integer, so either can be null; unboxing a null into an int throws
     * NullPointerException.
     */
    private Integer idProducto;
    private String numeroFactura;
    private String cedulaCliente;
    /**
     * valor starts as null; because BigDecimal is immutable, keeping the passed reference means
     * the stored amount cannot change afterwards.
     */
    private BigDecimal valor;
    /**
     * fechaLimitePago is plain text; no date parsing or format check happens here.
     */
    private String fechaLimitePago;
    private Integer estado;

    public Integer getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(Integer idProducto) {
        this.idProducto = idProducto;
    }

    public String getNumeroFactura() {
        return numeroFactura;
    }

    public void setNumeroFactura(String numeroFactura) {
        this.numeroFactura = numeroFactura;
    }

    public String getCedulaCliente() {
        return cedulaCliente;
    }

    public void setCedulaCliente(String cedulaCliente) {
        this.cedulaCliente = cedulaCliente;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getFechaLimitePago() {
        return fechaLimitePago;
    }

    public void setFechaLimitePago(String fechaLimitePago) {
        this.fechaLimitePago = fechaLimitePago;
    }

    public Integer getEstado() {
        return estado;
    }

    public void setEstado(Integer estado) {
        this.estado = estado;
    }
}
