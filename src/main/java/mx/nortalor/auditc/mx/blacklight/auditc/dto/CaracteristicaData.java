/*
 * Serializable name/value pair for one characteristic, both read and written through plain
 * accessors.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class CaracteristicaData implements Serializable {
    private String caracteristica;
    private String valor;

    /**
     * Reads and writes the caracteristica field under the accessor names getCarcateristica and
     * setCarcateristica.
     */
    public String getCarcateristica() {
        return caracteristica;
    }

    public void setCarcateristica(String caracteristica) {
        this.caracteristica = caracteristica;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
