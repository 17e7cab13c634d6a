/*
 * Carries two lists of ProductosCantidadTransferenciaDto, one read through getProductos and one
 * through getSobrantes, as a single Serializable value. The setters keep the caller's list
 * references rather than copies, so later edits to those lists show through here.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class AgrupadoTransferenciaDto implements Serializable {
    private List<ProductosCantidadTransferenciaDto> productos;
    private List<ProductosCantidadTransferenciaDto> sobrantes;

    public List<ProductosCantidadTransferenciaDto> getProductos() {
        return productos;
    }

    public void setProductos(List<ProductosCantidadTransferenciaDto> productos) {
        this.productos = productos;
    }

    public List<ProductosCantidadTransferenciaDto> getSobrantes() {
        return sobrantes;
    }

    public void setSobrantes(List<ProductosCantidadTransferenciaDto> sobrantes) {
        this.sobrantes = sobrantes;
    }
}
