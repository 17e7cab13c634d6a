/*
 * Holds a client and a lot string, set through its two setters; it declares no getters.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ValidarLoteDto {
    private Cliente cliente;
    private String lote;

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }
}
