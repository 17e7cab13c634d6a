/*
 * Serializable transfer summary with an id, a code and the origin and destination Comisionado
 * objects. All four fields are read-only, and each comisionado getter returns null while that side
 * is unset.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;

public class TransferenciaCortoDto implements Serializable {
    private Long id;
    private String codigo;
    private Comisionado comisionadoorigen;
    private Comisionado comisionadodestino;

    public Long getId() {
        return id;
    }

    public String getCodigo() {
        return codigo;
    }

    public Comisionado getComisionadoorigen() {
        return comisionadoorigen;
    }

    public Comisionado getComisionadodestino() {
        return comisionadodestino;
    }
}
