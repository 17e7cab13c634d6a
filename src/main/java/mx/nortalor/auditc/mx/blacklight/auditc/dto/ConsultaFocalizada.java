/*
 * Holds an audit id together with one tag's epc and tid; it has setters only, no getters.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ConsultaFocalizada {
    private Long idauditoria;
    private String epc;
    private String tid;

    public void setIdauditoria(Long idauditoria) {
        this.idauditoria = idauditoria;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
