/*
 * Serializable station with a String id, a name and its Comisionado. The id and name can be read
 * and written, but the comisionado has only a getter in this class.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class Estacion implements Serializable {
    private String id;
    private String nombre;
    private Comisionado comisionado;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Comisionado getComisionado() {
        return comisionado;
    }
}
