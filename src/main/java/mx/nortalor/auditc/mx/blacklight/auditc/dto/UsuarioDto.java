/*
 * Serializable user with an id, username, name, surnames, email, token, a Perfil and a list of
 * Authority. The token is the only field with a setter, so it can be replaced after the rest has
 * been filled.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class UsuarioDto implements Serializable {
    private Long id;
    private String username;
    private String nombre;
    private String apellidos;
    private String email;
    private String token;
    private Perfil perfil;
    private List<Authority> authorities;

    public Long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getNombre() {
        return nombre;
    }

    public String getApellidos() {
        return apellidos;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The Perfil carries its own list of Cliente, so the user's clients are reached through it.
     */
    public Perfil getPerfil() {
        return perfil;
    }

    public List<Authority> getAuthorities() {
        return authorities;
    }
}
