/*
 * Holds an epc and a product name; the epc can be set, while producto has only a getter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class LocalizarProductoCortoDto {
    private String epc;
    private String producto;

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getProducto() {
        return producto;
    }
}
