/*
 * Carries a marsk string, a list of strings read through getEpcs and a Long idauditoria in a
 * Serializable bean. AuditoriaMovil holds a list of these in its comparativos field.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class Comparativo implements Serializable {
    private String marsk;
    private List<String> epcs;
    private Long idauditoria;


    public List<String> getEpcs() {
        return epcs;
    }

    public void setEpcs(List<String> epcs){
        this.epcs  = epcs;
    }
    public Long getIdauditoria() {
        return idauditoria;
    }

    public void setIdauditoria(Long idauditoria) {
        this.idauditoria = idauditoria;
    }

    public String getMarsk() {
        return marsk;
    }

    public void setMarsk(String marsk) {
        this.marsk = marsk;
    }
}
