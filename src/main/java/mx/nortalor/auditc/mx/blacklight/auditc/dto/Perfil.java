/*
 * Serializable profile with a Long id and a list of Cliente; both fields are read-only and
 * returned as stored.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class Perfil implements Serializable {
    private Long id;
    private List<Cliente> cliente;

    public Long getId() {
        return id;
    }

    public List<Cliente> getCliente() {
        return cliente;
    }
}
