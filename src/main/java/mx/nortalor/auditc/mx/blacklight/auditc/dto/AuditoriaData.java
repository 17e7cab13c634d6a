/*
 * Bundles the values of one record in a Serializable bean: ids, a tipo and an estado, three Long
 * values, comentarios, an estacion name, a tiempo string and a nested ProductoData. Every field is
 * a boxed type, so each getter returns null until its setter runs. Nothing here relates the three
 * Long values to one another.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class AuditoriaData implements Serializable {
    /**
     * The field is capitalised but its accessors are getIdAuditoria and setIdAuditoria, so the
     * bean property is idAuditoria. The setter can assign without this because its parameter
     * differs in case.
     */
    private Integer IdAuditoria;
    private String tipo;
    private Long numEscaneado;
    private Long numValido;
    private Long numNoValido;
    private String estado;
    /**
     * idProducto and producto are independent fields, so setting one leaves the other as it was.
     */
    private Integer idProducto;
    private Integer idUsuario;
    private String comentarios;
    private String estacion;
    /**
     * tiempo is kept as a String, so no time format is parsed or checked here.
     */
    private String tiempo;
    private Long numEscaneo;
    private ProductoData producto;

    public Integer getIdUsuario() {
        return idUsuario;
    }

    public void setIdUsuario(Integer idUsuario) {
        this.idUsuario = idUsuario;
    }

    public String getEstacion() {
        return estacion;
    }

    public void setEstacion(String estacion) {
        this.estacion = estacion;
    }

    public ProductoData getProducto() {
        return producto;
    }

    public void setProducto(ProductoData producto) {
        this.producto = producto;
    }

    public Long getNumEscaneo() {
        return numEscaneo;
    }

    public void setNumEscaneo(Long numEscaneo) {
        this.numEscaneo = numEscaneo;
    }

    public Integer getIdAuditoria(){return IdAuditoria;}
    public void setIdAuditoria(Integer idAuditoria) {IdAuditoria = idAuditoria;}

    public String getTipo() {
        return tipo;
    }
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getEstado() {
        return estado;
    }
    public void setEstado(String estado) {
        this.estado = estado;
    }

     public Long getNumEscaneado() {
        return numEscaneado;
    }
     public void setNumEscaneado(Long numEscaneado) {
        this.numEscaneado = numEscaneado;
    }

     public Long getNumValido() {
        return numValido;
    }
     public void setNumValido(Long numValido) {this.numValido = numValido;}

     public Long getNumNoValido() {
        return numNoValido;
    }
     public void  setNumNoValido(Long numNoValido){this.numNoValido = numNoValido;}

     public String getComentarios(){
        return comentarios;
     }
     public void setComentarios(String comentarios){this.comentarios= comentarios;}

    public Integer getIdProducto(){
        return idProducto;
    }
     public void setIdProducto(Integer idProducto){this.idProducto = idProducto;}

    public String getTiempo(){
        return tiempo;
    }
    public void setTiempo(String tiempo){this.tiempo = tiempo;}

}
