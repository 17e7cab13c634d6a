/*
 * Carries two Long ids, a list of tag strings and a list of ProductosCantidadTransferenciaDto in a
 * Serializable bean. The setters keep the caller's lists rather than copies.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class RealizarTransferenciaDto implements Serializable {
    private Long idtransferencia;
    private Long idestacion;
    private List<String> tags;
    /**
     * sobrantes has the same element type as AgrupadoTransferenciaDto.getSobrantes, so a list read
     * from there can be passed in directly.
     */
    private List<ProductosCantidadTransferenciaDto> sobrantes;

    public Long getIdtransferencia() {
        return idtransferencia;
    }

    public void setIdtransferencia(Long idtransferencia) {
        this.idtransferencia = idtransferencia;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<ProductosCantidadTransferenciaDto> getSobrantes() {
        return sobrantes;
    }

    public void setSobrantes(List<ProductosCantidadTransferenciaDto> sobrantes) {
        this.sobrantes = sobrantes;
    }

    public Long getIdestacion() {
        return idestacion;
    }

    public void setIdestacion(Long idestacion) {
        this.idestacion = idestacion;
    }
}
