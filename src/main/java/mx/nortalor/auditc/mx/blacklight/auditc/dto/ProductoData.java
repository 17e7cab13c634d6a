/*
 * Holds one scanned product line: its name, brand, a single epc, product id, a count, its epc list
 * and a check flag. The static quitarEpcs method prunes a set of EPCs from two lists of these
 * objects in one call.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class ProductoData implements Serializable {
    private String nombre;
    private String marca;
    private String epc;
    private Integer idProducto;
    private Integer cantidad;
    private List<String> epcs;
    /**
     * Primitive field, so it starts as false rather than null.
     */
    private boolean check;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public Integer getIdProducto() {
        return idProducto;
    }

    public void setIdProducto(Integer idProducto) {
        this.idProducto = idProducto;
    }

    public Integer getCantidad() {
        return cantidad;
    }

    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }

    public List<String> getEpcs() {
        return epcs;
    }

    public void setEpcs(List<String> epcs) {
        this.epcs = epcs;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * Takes these EPCs off a scan: each read that holds one, and each from its product's group,
     * whose count follows; a group left without EPCs goes.
     */
    public static void quitarEpcs(Collection<String> epcs, List<ProductoData> lecturas, List<ProductoData> grupos) {
        // Walks backwards so remove(i) never shifts an entry that is still to be visited. For
        // reads A,B,C with epcs {B}: i=2 keeps C, i=1 drops B, i=0 keeps A.
        for (int i = lecturas.size() - 1; i >= 0; i--) {
            if (epcs.contains(lecturas.get(i).getEpc())) {
                lecturas.remove(i);
            }
        }
        for (int i = grupos.size() - 1; i >= 0; i--) {
            // Every group needs a non-null, mutable epcs list here; removeAll drops every copy of
            // each matching epc.
            grupos.get(i).getEpcs().removeAll(epcs);
            // The count follows the list size, so a group [B,D] minus {B} becomes [D] with
            // cantidad 1.
            grupos.get(i).setCantidad(grupos.get(i).getEpcs().size());
            // A group whose list is now empty is dropped, after its count has been set to 0.
            if (grupos.get(i).getEpcs().isEmpty()) {
                grupos.remove(i);
            }
        }
    }
}
