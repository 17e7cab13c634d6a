/*
 * Holds one tag's epc and tid, both written through setters only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class Tag {
    private String epc;
    private String tid;

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }
}
