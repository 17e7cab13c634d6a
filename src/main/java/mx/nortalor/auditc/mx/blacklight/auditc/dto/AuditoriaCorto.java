/*
 * Serializable holder for a single audit id, set through one setter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class AuditoriaCorto implements Serializable {
    private Integer id;

    public void setId(Integer id) {
        this.id = id;
    }
}
