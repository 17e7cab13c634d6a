/*
 * Gathers the fields of one record in a Serializable bean: text labels, Long ids, string lists,
 * and nested lists of EscaneadosAuditoria, CaracteristicaData and Comparativo. Each setter stores
 * the given reference as is, so the lists are shared with the caller rather than copied. The label
 * strings and the Long ids are set separately, and nothing here keeps them in step.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.dto;

import java.io.Serializable;
import java.util.List;

public class AuditoriaMovil implements Serializable {

    /**
     * id is an Integer, while the other ids in this class are Long.
     */
    private Integer id;

    private String tipoauditoria;

    private String comisionado;

    private String estado;

    private String clave;

    /**
     * fecha is a plain String, so no date format is parsed or checked here.
     */
    private String fecha;

    /**
     * The three Long ids are written through their own setters, independently of the comisionado,
     * estado and tipoauditoria strings.
     */
    private Long idcomisionado;

    private Long idestadoauditoria;

    private Long idtipoauditoria;

    private String comentariosauditoria;

    /**
     * marca, producto and estacion are lists of strings rather than single values, and their
     * getters return null until set.
     */
    private List<String> marca;

    private List<String> producto;

    private List<String> estacion;

    /**
     * The explicit null is the same value the field would get by default. As a result,
     * getEscaneadoauditoria and getCaracteristica return null, not an empty list, until they are
     * set.
     */
    private List<EscaneadosAuditoria> escaneadoauditoria = null;

    private List<CaracteristicaData> caracteristica = null;

    /**
     * comparativos has no initializer, so it also reads as null until setComparativos runs.
     */
    private List<Comparativo> comparativos;

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public Long getIdcomisionado(){
        return idcomisionado;
    }

    public Long getIdestadoauditoria(){
        return idestadoauditoria;
    }

    public Long getIdtipoauditoria(){
        return idtipoauditoria;
    }

    public void setIdcomisionado(Long idcomisionado){
        this.idcomisionado = idcomisionado;
    }
    public void setIdestadoauditoria(Long idestadoauditoria){
        this.idestadoauditoria = idestadoauditoria;
    }

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public void setIdtipoauditoria(Long idtipoauditoria){
        this.idtipoauditoria = idtipoauditoria;
    }

    public String getComisionado() {
        return comisionado;
    }

    public void setComisionado(String comisionado) {
        this.comisionado = comisionado;
    }

    public List<String> getEstacion() {
        return estacion;
    }

    public List<Comparativo> getComparativos() {
        return comparativos;
    }

    public void setComparativos(List<Comparativo> comparativos) {
        this.comparativos = comparativos;
    }

    public void setEstacion(List<String> estacion) {
        this.estacion = estacion;
    }

    public List<String> getProducto() {
        return producto;
    }

    public void setProducto(List<String> producto) {
        this.producto = producto;
    }

    public List<String> getMarca() {
        return marca;
    }

    public void setMarca(List<String> marca) {
        this.marca = marca;
    }

    public List<CaracteristicaData> getCaracteristica() {
        return caracteristica;
    }

    public void setCaracteristica(List<CaracteristicaData> caracteristica) {
        this.caracteristica = caracteristica;
    }

    public String getComentariosauditoria() {
        return comentariosauditoria;
    }

    public void setComentariosauditoria(String comentariosauditoria) {
        this.comentariosauditoria = comentariosauditoria;
    }

    public String getTipoauditoria() {
        return tipoauditoria;
    }

    public void setTipoauditoria(String tipoauditoria) {
        this.tipoauditoria = tipoauditoria;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<EscaneadosAuditoria> getEscaneadoauditoria() {
        return escaneadoauditoria;
    }

    public void setEscaneadoauditoria(List<EscaneadosAuditoria> escaneadoauditoria) {
        this.escaneadoauditoria = escaneadoauditoria;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }
}
