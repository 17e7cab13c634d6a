/*
 * Holds a single epc string, readable through its getter.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class TagCortoDto {
    private String epc;

    public String getEpc() {
        return epc;
    }
}
