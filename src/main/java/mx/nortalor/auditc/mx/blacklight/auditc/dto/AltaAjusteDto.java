/*
 * Holds the inputs of one request as plain fields with no checks: three Long ids, a marca string,
 * a list of tag strings and a tipoajuste string, each read and written through its own accessor.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class AltaAjusteDto implements Serializable {
    private Long idcliente;
    private Long idestacion;
    private Long idcomisionado;
    private String marca;
    private List<String> tags;
    /**
     * The accessors are named getTipoAjuste and setTipoAjuste, so bean introspection sees the
     * property tipoAjuste rather than the field name tipoajuste.
     */
    private String tipoajuste;

    public String getTipoAjuste() {
        return tipoajuste;
    }

    public void setTipoAjuste(String tipoajuste) {
        this.tipoajuste = tipoajuste;
    }

    public Long getIdcomisionado() {
        return idcomisionado;
    }

    public void setIdcomisionado(Long idcomisionado){this.idcomisionado =idcomisionado;}

    public Long getIdestacion() {
        return idestacion;
    }

    public void setIdestacion(Long idestacion){this.idestacion =idestacion;}

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags){this.tags =tags;}

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca){this.marca = marca;}

    public Long getIdcliente() {
        return idcliente;
    }

    public void setIdcliente(Long idcliente) {
        this.idcliente = idcliente;
    }
}
