/*
 * Carries two strings, nombreaccion and nombremenu, in a Serializable bean with plain accessors.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class PermisosMovilAlienDto implements Serializable {
    private String nombreaccion;
    private String nombremenu;

    public String getNombreaccion() {
        return nombreaccion;
    }
    /**
     * The parameter is named nombre, but its value is stored in nombreaccion.
     */
    public void setNombreaccion(String nombre){
        this.nombreaccion = nombre;
    }

    public String getNombremenu() {
        return nombremenu;
    }
    public void setNombremenu(String nombremenu){
        this.nombremenu = nombremenu;
    }
}
