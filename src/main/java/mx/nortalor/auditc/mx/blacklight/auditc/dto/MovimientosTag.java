/*
 * Serializable movement record with a Long id and the epc it refers to, both read and written
 * through plain accessors.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class MovimientosTag implements Serializable {
    private Long id;
    private String epc;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }
}
