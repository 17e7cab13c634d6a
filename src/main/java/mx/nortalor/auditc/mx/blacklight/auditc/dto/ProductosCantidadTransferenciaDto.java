/*
 * Carries one ProductosCortoDto with four Long quantities and a boolean flag in a Serializable
 * bean. AgrupadoTransferenciaDto and RealizarTransferenciaDto both hold lists of it.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class ProductosCantidadTransferenciaDto implements Serializable {
    private ProductosCortoDto producto;
    /**
     * The four Long fields are set one at a time, and the class derives none of them from the
     * others. total is simply whatever the caller stored.
     */
    private Long sobrante;
    private Long transferida;
    private Long sintransferir;
    private Long total;
    /**
     * check is a primitive boolean, so it is false until set. Its getter is named isCheck, which
     * gives the bean property the name check.
     */
    private boolean check;

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Long getSintransferir() {
        return sintransferir;
    }

    public void setSintransferir(Long sintransferir) {
        this.sintransferir = sintransferir;
    }

    public Long getTransferida() {
        return transferida;
    }

    public void setTransferida(Long transferida) {
        this.transferida = transferida;
    }

    public Long getSobrante() {
        return sobrante;
    }

    public void setSobrante(Long sobrante) {
        this.sobrante = sobrante;
    }

    public ProductosCortoDto getProducto() {
        return producto;
    }

    public void setProducto(ProductosCortoDto producto) {
        this.producto = producto;
    }
}
