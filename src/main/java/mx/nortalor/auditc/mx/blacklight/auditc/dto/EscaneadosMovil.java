/*
 * Holds a Long id and four String values (tipo, total, escaneados and validados) in a plain bean
 * that does not implement Serializable.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class EscaneadosMovil {
    private Long id;

    private String tipo;

    /**
     * total, escaneados and validados are Strings, so callers must parse them before any
     * arithmetic.
     */
    private String total;

    private String escaneados;

    private String validados;

    public String getTipo() {
        return tipo;
    }

    public String getEscaneados() {
        return escaneados;
    }

    public Long getId() {
        return id;
    }

    public String getValidados() {
        return validados;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public void setEscaneados(String escaneados) {
        this.escaneados = escaneados;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setValidados(String validados) {
        this.validados = validados;
    }

    public String getTotal(){return total;}

    public void setTotal(String total){this.total = total;}
}
