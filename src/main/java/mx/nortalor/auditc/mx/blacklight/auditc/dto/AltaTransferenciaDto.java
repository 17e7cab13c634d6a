/*
 * Carries a transfer's code, its origin and destination comisionado ids and its tag strings; it
 * has setters only, so nothing here reads the fields back.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.util.List;

public class AltaTransferenciaDto {
    private String codigo;
    private Long idcomisionadoorigen;
    private Long idcomisionadodestino;
    private List<String> tags;

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setIdcomisionadoorigen(Long idcomisionadoorigen) {
        this.idcomisionadoorigen = idcomisionadoorigen;
    }

    public void setIdcomisionadodestino(Long idcomisionadodestino) {
        this.idcomisionadodestino = idcomisionadodestino;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through this
     * object.
     */
    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
