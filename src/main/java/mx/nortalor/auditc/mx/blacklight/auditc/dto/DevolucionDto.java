/*
 * Describes a return: a list of clients, a reason, comments, the station and the tag strings, all
 * written through setters only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.util.List;

public class DevolucionDto {
    /**
     * Holds a list of clients here, not a single Cliente as ConsultaTag does.
     */
    private List<Cliente> cliente;
    private String motivo;
    private String comentarios;
    private Estacion estacion;
    private List<String> tags;

    public void setCliente(List<Cliente> cliente) {
        this.cliente = cliente;
    }

    public void setMotivo(String motivo) {
        this.motivo = motivo;
    }

    public void setComentarios(String comentarios) {
        this.comentarios = comentarios;
    }

    public void setEstacion(Estacion estacion) {
        this.estacion = estacion;
    }

    public void setTagse(List<String> tags) {
        this.tags = tags;
    }
}
