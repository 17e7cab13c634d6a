/*
 * Serializable holder of a brand name alone, with both a getter and a setter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class MarcaCortoDto implements Serializable {
    private String nombre;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
