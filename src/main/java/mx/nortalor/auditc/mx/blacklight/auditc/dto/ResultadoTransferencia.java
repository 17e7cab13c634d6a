/*
 * Carries a Long id, two int values and an EstadoTransferencia in a Serializable bean.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class ResultadoTransferencia implements Serializable{
    private Long idtransferencia;
    /**
     * transferidos and sobrantes are primitive ints, so unset values read as 0, unlike the boxed
     * Long counts in ProductosCantidadTransferenciaDto.
     */
    private int transferidos;
    private int sobrantes;
    private EstadoTransferencia estado;

    public Long getIdtransferencia() {
        return idtransferencia;
    }

    /**
     * The setter is setIdTransferencia but the getter is getIdtransferencia. Introspection
     * therefore sees idTransferencia as write-only and idtransferencia as read-only.
     */
    public void setIdTransferencia(Long idTransferencia) {
        this.idtransferencia = idTransferencia;
    }

    public int getTransferidos() {
        return transferidos;
    }

    public void setTransferidos(int transferidos) {
        this.transferidos = transferidos;
    }

    public int getSobrantes() {
        return sobrantes;
    }

    public void setSobrantes(int sobrantes) {
        this.sobrantes = sobrantes;
    }

    public EstadoTransferencia getEstado() {
        return estado;
    }

    public void setEstado(EstadoTransferencia estado) {
        this.estado = estado;
    }
}
