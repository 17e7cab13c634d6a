/*
 * Holds a numeric status and an error message and exposes getters only; status is 0 until it is
 * set.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class ErrorResponse {
    private int status;
    private String error;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
