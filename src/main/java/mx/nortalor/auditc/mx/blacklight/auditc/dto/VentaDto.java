/*
 * Holds a station and a list of tag strings, set through setters; the list is kept as given, not
 * copied, and no getters are declared.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.util.List;

public class VentaDto {
    private Estacion estacion;
    private List<String> tags;

    public void setEstacion(Estacion estacion) {
        this.estacion = estacion;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
