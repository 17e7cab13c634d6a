/*
 * Gathers everything for a new audit: a clave, a fecha kept as a plain string, and references to
 * its type, state, client, comisionado, station, brand, product and user objects. Each setter
 * stores the given reference itself, so an object changed after it is set is changed here too.
 * Nothing here checks that any field is filled or that the parts agree with each other.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class CrearAuditoria {
    private String clave;
    private String fecha;
    private TipoAuditoria tipoauditoria;
    private Estado estadoauditoria;
    private Cliente cliente;
    private Comisionado comisionado;
    private Estacion estacion;
    private Marca marca;
    private ProductosMovil productos;
    private UsuarioDto user;

    public void setClave(String clave) {
        this.clave = clave;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public void setTipoauditoria(TipoAuditoria tipoauditoria) {
        this.tipoauditoria = tipoauditoria;
    }

    public void setEstadoauditoria(Estado estadoauditoria) {
        this.estadoauditoria = estadoauditoria;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public void setComisionado(Comisionado comisionado) {
        this.comisionado = comisionado;
    }

    public void setEstacion(Estacion estacion) {
        this.estacion = estacion;
    }

    public void setMarca(Marca marca) {
        this.marca = marca;
    }

    public void setProductos(ProductosMovil productos) {
        this.productos = productos;
    }

    public void setUser(UsuarioDto user) {
        this.user = user;
    }
}
