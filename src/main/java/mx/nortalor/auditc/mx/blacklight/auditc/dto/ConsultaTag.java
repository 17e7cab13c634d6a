/*
 * Pairs a Cliente with one epc string; both are set here and never read back.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ConsultaTag {
    private Cliente cliente;
    private String epc;

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }
}
