/*
 * Holds one string id, which can only be written through its setter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class IDTAG {
    private String id;

    public void setId(String id) {
        this.id = id;
    }
}
