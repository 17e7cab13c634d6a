/*
 * Pairs a Long total with a TagMovil; both fields can only be read.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class FocalizadaDto {
    private Long total;
    private TagMovil tagmovil;

    public Long getTotal() {
        return total;
    }

    public TagMovil getTagmovil() {
        return tagmovil;
    }
}
