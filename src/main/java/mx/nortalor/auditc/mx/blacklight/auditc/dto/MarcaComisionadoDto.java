/*
 * Pairs one Marca with one Comisionado in a plain bean. Both references start as null and the
 * setters store them as given.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

public class MarcaComisionadoDto {
    private Marca marca;

    private Comisionado comisionado;

    public Marca getMarca() {
        return marca;
    }

    public Comisionado getComisionado() {
        return comisionado;
    }

    public void setMarca(Marca marca) {
        this.marca = marca;
    }

    public void setComisionado(Comisionado comisionado) {
        this.comisionado = comisionado;
    }
}
