/*
 * Serializable product summary with a name and a MarcaCortoDto brand, both read-only here.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class ProductosCortoDto implements Serializable {
    private String nombre;
    private MarcaCortoDto marca;

    public String getNombre() {
        return nombre;
    }

    public MarcaCortoDto getMarca() {
        return marca;
    }
}
