/*
 * Carries a Long id, a Long total, an EstadoTransferencia and a list of tag strings in a
 * Serializable bean.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class DetalleTransferenciaDto implements Serializable {
    private Long idtransferencia;
    /**
     * total is stored as given. The class does not compute it from the size of tags, so the two
     * values can differ.
     */
    private Long total;
    private EstadoTransferencia estado;
    private List<String> tags;

    public Long getIdtransferencia() {
        return idtransferencia;
    }

    public void setIdtransferencia(Long idtransferencia) {
        this.idtransferencia = idtransferencia;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public EstadoTransferencia getEstado() {
        return estado;
    }

    public void setEstado(EstadoTransferencia estado) {
        this.estado = estado;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
