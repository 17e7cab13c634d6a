/*
 * Holds one token string, readable through its getter only.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class TokenData {
    private String token;

    public String getToken() {
        return token;
    }
}
