/*
 * Holds one reason name, readable through its getter only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class MotivoDevolucionCortoDto {
    private String nombre;

    public String getNombre() {
        return nombre;
    }
}
