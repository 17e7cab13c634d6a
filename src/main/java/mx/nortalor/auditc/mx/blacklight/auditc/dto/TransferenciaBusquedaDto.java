/*
 * Search input for transfers: a list of clients and an epc, both written through setters only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.util.List;

public class TransferenciaBusquedaDto {
    private List<Cliente> clientes;
    private String epc;

    public void setClientes(List<Cliente> clientes) {
        this.clientes = clientes;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }
}
