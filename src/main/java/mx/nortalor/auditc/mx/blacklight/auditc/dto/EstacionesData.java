/*
 * Pairs an Integer id with two strings, estacion and items, in a plain bean with no checks.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class EstacionesData {
    private Integer idEstaciones;
    private String estacion;
    /**
     * items is held as a String, not as a number or a list.
     */
    private String items;

    public Integer getIdEstaciones() {
        return idEstaciones;
    }
    public void setIdEstaciones(Integer idEstaciones) {
        this.idEstaciones = idEstaciones;
    }

    public String getEstacion() {
        return estacion;
    }
    public void setEstacion(String estacion) {
        this.estacion = estacion;
    }

    public String getItems(){ return items; }
    public void setItems(String items){ this.items = items; }

}
