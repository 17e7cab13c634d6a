/*
 * Holds a list of error strings, read through one getter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.util.List;

public class RealizarDevolucionDto {
    private List<String> errores;

    public List<String> getErrores() {
        return errores;
    }
}
