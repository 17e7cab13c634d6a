/*
 * A support request with name, email, subject and description, all plain strings set one by one;
 * nothing here checks their content, such as the email format.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class SolicitudSoporte {
    private String nombre;
    private String correo;
    private String asunto;
    private String descripcion;

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public void setAsunto(String asunto) {
        this.asunto = asunto;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }
}
