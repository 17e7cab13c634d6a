/*
 * One movement row holding a date, comisionado, station and flow-error text, all strings and
 * read-only; ArticuloTest fills it with Gson from JSON.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ListMovimientotag {
    private String fecha;
    private String comisionado;
    private String estacion;
    private String errorFlujo;

    public String getFecha() {
        return fecha;
    }

    public String getComisionado() {
        return comisionado;
    }

    public String getEstacion() {
        return estacion;
    }

    public String getErrorFlujo() {
        return errorFlujo;
    }
}
