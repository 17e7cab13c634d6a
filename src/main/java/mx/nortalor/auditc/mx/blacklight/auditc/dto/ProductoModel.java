/*
 * Serializable product record holding an id, one epc, a brand name and brand id, a consecutive
 * number, an audit id and a list of EPCs. Id, epc, marca, nombre and idmarca have setters, while
 * idconsecutivo, idauditoria and epcs can only be read here. The brand id is a String, while the
 * audit id is a Long.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class ProductoModel implements Serializable {
    private Integer id;
    private String epc;
    private String marca;
    private String nombre;
    private String idmarca;
    private Integer idconsecutivo;
    private Long idauditoria;
    private List<String> epcs;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getEpc() {
        return epc;
    }

    public void setEpc(String epc) {
        this.epc = epc;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getidmarca() {
        return idmarca;
    }

    public void setidMarca(String idmarca) {
        this.idmarca = idmarca;
    }

    public Integer getIdconsecutivo() {
        return idconsecutivo;
    }

    public Long getIdauditoria() {
        return idauditoria;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this object.
     */
    public List<String> getEpcs() {
        return epcs;
    }
}
