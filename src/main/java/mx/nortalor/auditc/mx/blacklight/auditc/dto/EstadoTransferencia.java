/*
 * Serializable holder of one state name, with a getter but no setter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class EstadoTransferencia implements Serializable {
    private String nombre;

    public String getNombre() {
        return nombre;
    }
}
