/*
 * Serializable tag description with an id, serial number, brand, product, logo and a list of
 * CaracteristicaData. Of these, only the characteristics list can be replaced.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class TagMovil implements Serializable {
    private Long id;
    private String numeroserie;
    private String marca;
    private String producto;
    private String logo;
    private List<CaracteristicaData> caracteristicas;

    public Long getId() {
        return id;
    }

    public String getNumeroserie() {
        return numeroserie;
    }

    public String getMarca() {
        return marca;
    }

    public String getProducto() {
        return producto;
    }

    public String getLogo() {
        return logo;
    }

    /**
     * Returns the stored list itself, so callers can change the tag's characteristics through it
     * without calling the setter.
     */
    public List<CaracteristicaData> getCaracteristicas() {
        return caracteristicas;
    }

    public void setCaracteristicas(List<CaracteristicaData> caracteristicas) {
        this.caracteristicas = caracteristicas;
    }
}
