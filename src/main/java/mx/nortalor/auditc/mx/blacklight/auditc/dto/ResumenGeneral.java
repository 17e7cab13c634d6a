/*
 * Holds two String values, items and validados, in a Serializable bean. Both read as null until
 * set, and neither is checked to be numeric.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class ResumenGeneral implements Serializable {
    private String items;

    private String validados;

    public String getItems() {
        return items;
    }

    public void setItems(String items) {
        this.items = items;
    }

    public String getValidados() {
        return validados;
    }

    public void setValidados(String validados) {
        this.validados = validados;
    }
}
