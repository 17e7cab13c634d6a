/*
 * Holds two Cliente references, a lote string and a list of MovimientosTag in a Serializable bean,
 * each set and read through plain accessors.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class CrearPedidosDto implements Serializable {
    private Cliente cliente;

    private String lote;

    /**
     * clienteinterno is a second Cliente field, separate from cliente, so setting one does not
     * touch the other.
     */
    private Cliente clienteinterno;

    private List<MovimientosTag> tags;

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public String getLote() {
        return lote;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public Cliente getClienteinterno() {
        return clienteinterno;
    }

    public void setClienteinterno(Cliente clienteinterno) {
        this.clienteinterno = clienteinterno;
    }

    public List<MovimientosTag> getTags() {
        return tags;
    }

    public void setTags(List<MovimientosTag> tags) {
        this.tags = tags;
    }
}
