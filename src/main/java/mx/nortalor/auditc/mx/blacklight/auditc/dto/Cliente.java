/*
 * Serializable client record with id, name and code; id and name can be read, code can only be
 * set.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class Cliente implements Serializable {
    private Long id;
    private String nombre;
    private String codigo;

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long that is boxed into the Long field, so this setter cannot store null,
     * though the field starts as null.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }
}
