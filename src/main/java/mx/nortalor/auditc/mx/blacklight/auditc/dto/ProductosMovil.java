/*
 * Holds a Long id and a name for a product, written through setters only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ProductosMovil {
    private Long id;
    private String nombre;

    public void setId(Long id) {
        this.id = id;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
}
