/*
 * Describes one entry by id, with a nested AuditoriaCorto and TipoAuditoria plus five String
 * values, in a Serializable bean. AuditoriaMovil holds a list of these.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class EscaneadosAuditoria implements Serializable {

    private Integer id;
    private AuditoriaCorto auditoria;
    private TipoAuditoria tipoauditoria;
    /**
     * noescaneados, escaneados, aescanear and total are Strings. Any arithmetic on them needs
     * parsing by the caller, and no numeric form is checked here.
     */
    private String noescaneados;
    private String escaneados;
    private String comentarios;
    private String aescanear;
    private String total;

    public AuditoriaCorto getAuditoria() {
        return auditoria;
    }

    public void setAuditoria(AuditoriaCorto auditoria) {
        this.auditoria = auditoria;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAescanear() {
        return aescanear;
    }

    public void setAescanear(String aescanear) {
        this.aescanear = aescanear;
    }

    public String getNoescaneados() {
        return noescaneados;
    }

    public void setNoescaneados(String noescaneados) {
        this.noescaneados = noescaneados;
    }

    public String getEscaneados() {
        return escaneados;
    }

    public void setEscaneados(String escaneados) {
        this.escaneados = escaneados;
    }

    /**
     * The getter and setter differ in case: getTipoauditoria versus setTipoAuditoria. Bean
     * introspection therefore sees a read-only tipoauditoria and a separate write-only
     * tipoAuditoria.
     */
    public TipoAuditoria getTipoauditoria() {
        return tipoauditoria;
    }

    public void setTipoAuditoria(TipoAuditoria tipoauditoria) {
        this.tipoauditoria = tipoauditoria;
    }

    public String getComentarios() {
        return comentarios;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }
}
