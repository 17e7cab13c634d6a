/*
 * Serializable audit type with an Integer id and a name, both written through setters only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class TipoAuditoria implements Serializable {
    private Integer id;
    private String nombre;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
