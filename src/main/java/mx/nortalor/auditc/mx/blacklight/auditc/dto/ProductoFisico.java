/*
 * Holds ids, nombre, marca, two Integer values (cantidad and vistas) and a comentario in a plain
 * bean that does not implement Serializable. Every field is boxed, so each one reads as null until
 * set.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ProductoFisico {
    private Integer id;

    private Long idauditoria;

    private String nombre;

    private String marca;

    /**
     * idmarca is a String, while the other ids here are Long or Integer.
     */
    private String idmarca;

    private Long idescaneo;

    private Integer cantidad;

    private Integer vistas;

    private String comentario;

    public Long getIdauditoria(){
        return idauditoria;
    }
    public void setIdauditoria(Long idauditoria){
        this.idauditoria = idauditoria;
    }
    public Integer getCantidad() {
        return cantidad;
    }

    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }

    public Integer getVistas() {
        return vistas;
    }

    public void setVistas(Integer vistas) {
        this.vistas = vistas;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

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

    /**
     * The lower-case getidmarca and setidMarca give bean introspection two different property
     * names, idmarca for reading and idMarca for writing. Tools that pair getters with setters
     * therefore treat them as separate properties.
     */
    public String getidmarca() {
        return idmarca;
    }

    public void setidMarca(String idmarca) {
        this.idmarca = idmarca;
    }

    public Long getIdescaneo() {
        return idescaneo;
    }

    public void setIdescaneo(Long idescaneo) {
        this.idescaneo = idescaneo;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }
}
