/*
 * Holds one row made of two Integer ids, a tipo string and two Long values, prodEscaneado and
 * prodValido, in a plain non-Serializable bean.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class EscaneoData {
    private Integer idEscaneo;
    /**
     * idAuditoria is an Integer here, the same type AuditoriaData uses, while Comparativo stores
     * its idauditoria as a Long.
     */
    private Integer idAuditoria;
    private String tipo;
    /**
     * Both Long values are boxed and read as null until set.
     */
    private Long prodEscaneado;
    private Long prodValido;

    public Integer getIdEscaneo() {
        return idEscaneo;
    }
    public void setIdEscaneo(Integer idEscaneo) {
        this.idEscaneo = idEscaneo;
    }

    public Integer getIdAuditoria() {return idAuditoria;}
    public void setIdAuditoria(Integer idAuditoria){this.idAuditoria=idAuditoria;}

    public String getTipo() {
        return tipo;
    }
    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public Long getProdEscaneado() {
        return prodEscaneado;
    }
     public void setProdEscaneado(Long prodEscaneado) {
        this.prodEscaneado = prodEscaneado;
    }

     public Long getProdValido() {
        return prodValido;
    }
     public void setProdValido(Long prodValido) {this.prodValido = prodValido;}
}
