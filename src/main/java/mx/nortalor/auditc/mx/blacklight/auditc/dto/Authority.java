/*
 * Serializable wrapper for one name, readable here but with no setter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class Authority implements Serializable {
    private String name;

    public String getName() {
        return name;
    }
}
