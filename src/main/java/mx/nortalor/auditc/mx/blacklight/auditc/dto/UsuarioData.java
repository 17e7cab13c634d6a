/*
 * Pairs a username with a password, both written through setters only; the password is held as a
 * plain String.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class UsuarioData {
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
