/*
 * Pairs an audit id with its comment text; both fields are written through setters only, with no
 * getters.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class AuditoriaComentarios {
    private Integer id;
    private String comentariosauditoria;

    public void setId(Integer id) {
        this.id = id;
    }

    public void setComentariosauditoria(String comentariosauditoria) {
        this.comentariosauditoria = comentariosauditoria;
    }
}
