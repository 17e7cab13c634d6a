/*
 * Groups one Comisionado, a list of Cliente, a list of Marca and a UsuarioDto in a single bean.
 * Unlike most of the beans beside it, it does not implement Serializable, so Java object
 * serialization rejects it with NotSerializableException.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.util.List;

public class ConsultaMarcaComisionado {
    private Comisionado comisionado;

    private List<Cliente> clientes;

    private List<Marca> marcas;

    private UsuarioDto user;

    public List<Marca> getMarcas() {
        return marcas;
    }

    public void setMarcas(List<Marca> marcas) {
        this.marcas = marcas;
    }

    public UsuarioDto getUser() {
        return user;
    }

    public List<Cliente> getClientes(){return clientes;}

    public void setUser(UsuarioDto user) {
        this.user = user;
    }

    public void setClientes(List<Cliente> clientes) {
        this.clientes = clientes;
    }

    public Comisionado getComisionado() {
        return comisionado;
    }

    public void setComisionado(Comisionado comisionado) {
        this.comisionado = comisionado;
    }
}
