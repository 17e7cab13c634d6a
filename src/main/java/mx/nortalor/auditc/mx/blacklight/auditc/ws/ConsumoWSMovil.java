/*
 * Declares the mobile client's HTTP API as a Retrofit interface, where each method maps to one
 * endpoint and its annotations give the verb and path. A Retrofit instance turns the interface
 * into an implementation, and each method returns a Call that sends nothing until it is executed
 * or enqueued. Request bodies and replies are converted by the converter that Retrofit instance
 * was built with. The auth call turns credentials into a TokenData. Every other method except
 * getAutinticoTag and contraseña takes a token string as its Authorization header.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.ws;

import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.dto.AgrupadoTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AltaAjusteDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AltaTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaComentarios;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaFinGeneralDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comparativo;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ConsultaFocalizada;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ConsultaTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CrearAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CrearPedidosDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.DetalleTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.DevolucionDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosAuditoria;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.FocalizadaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.IDTAG;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ListMovimientotag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.LocalizarProductoCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Marca;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MarcaComisionadoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MarcaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MotivoDevolucionCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.MovimientosTag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.PermisosMovilAlienDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoFisico;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.RealizarDevolucionDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.RealizarTransferenciaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResultadoPedido;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResultadoTransferencia;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.SolicitudSoporte;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Tag;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TokenData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TransferenciaBusquedaDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TransferenciaCortoDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ValidarLoteDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.VentaDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ConsumoWSMovil {

    /**
     * The login call carries no Authorization header, since it is the request that yields
     * TokenData. The slash-prefixed path replaces the base URL's whole path, so under a base URL
     * whose path is /api/ it goes to /auth.
     */
    @POST("/auth")
    Call<TokenData> auth(@Body UsuarioData user);

    /**
     * Without a leading slash, Retrofit resolves this path against the base URL's path, so under
     * /api/ it goes to /api/auth/tag, unlike the slash-prefixed paths here. This call also sends
     * no token.
     */
    @POST("auth/tag")
    Call<TagMovil> getAutinticoTag(@Body Tag id);

    /**
     * The token string goes into the header exactly as passed, so any scheme prefix must already
     * be part of the caller's string.
     */
    @POST("/tag/epcCliente")
    Call<TagMovil> getTag(@Header("Authorization") String token, @Body ConsultaTag id);

    /**
     * The username is placed into the path and percent-encoded by Retrofit by default, so a space
     * or slash stays inside one segment. The reply is only a Boolean, and no token is sent.
     */
    @GET("/auth/recoverymovil/{username}")
    Call<Boolean> contraseña(@Path("username") String username);

    /**
     * This endpoint and getEstacionnoMovil below take the same comisionado collection and token
     * and return the same type. They differ only in the server path, so the caller picks the
     * station set by choosing the method.
     */
    @POST("/estacion/movil/all")
    Call<Collection<Estacion>> getEstacion(@Header("Authorization") String token, @Body Collection<Comisionado> comisionado);

    @POST("/estacion/nomovil/all")
    Call<Collection<Estacion>> getEstacionnoMovil(@Header("Authorization") String token, @Body Collection<Comisionado> comisionado);

    @GET("/user/movil")
    Call<UsuarioDto> getUser(@Header("Authorization") String token);

    @POST("/clienteInterno/xcodigo")
    Call<Cliente> getClienteInterno(@Header("Authorization") String token, @Body Cliente id);

    /**
     * This endpoint and getComisionadoall take the same client collection. Only the path
     * distinguishes the plain list from the one whose path adds externos.
     */
    @POST("/comisionado/all/corto")
    Call<Collection<Comisionado>> getComisionadoCliente(@Header("Authorization") String token, @Body Collection<Cliente> clientes);

    @POST("/comisionado/all/corto/andexternos")
    Call<Collection<Comisionado>> getComisionadoall(@Header("Authorization") String token, @Body Collection<Cliente> clientes);

    @POST("/productos/clienteMovil")
    Call<Collection<ProductoModel>> getProductos(@Header("Authorization") String token, @Body Cliente id);

    @POST("/productos/Movil")
    Call<Collection<ProductoModel>> getProductosConsecutivo(@Header("Authorization") String token);

    /**
     * A Boolean check keyed by a ValidarLoteDto. It is a separate request from setPedidoadd, so
     * the caller decides whether to send it first.
     */
    @POST("/pedido/exiteLote")
    Call<Boolean> getLote(@Header("Authorization") String token, @Body ValidarLoteDto id);

    @POST("/pedido/movil/pedido/movil")
    Call<ResultadoPedido> setPedidoadd(@Header("Authorization") String token, @Body CrearPedidosDto id);

    /**
     * The four transferencia paths from here to gettransferenciaRealizado lack a leading slash, so
     * they resolve under the base URL's path rather than at the host root.
     */
    @POST("transferencia/busqueda")
    Call<Collection<TransferenciaCortoDto>> gettransferenciaBusqueda(@Header("Authorization") String token, @Body TransferenciaBusquedaDto id);

    @POST("transferenciaTag/agrupar")
    Call<AgrupadoTransferenciaDto> gettransferenciaAgrupar(@Header("Authorization") String token, @Body DetalleTransferenciaDto id);

    /**
     * Sends an IDTAG and gets back a DetalleTransferenciaDto. That same type is the body
     * gettransferenciaAgrupar accepts, so the reply of this call can be passed on to that one.
     */
    @POST("transferenciaTag/transferencia")
    Call<DetalleTransferenciaDto> gettransferenciaestado(@Header("Authorization") String token, @Body IDTAG id);

    @POST("transferencia/realizar")
    Call<ResultadoTransferencia> gettransferenciaRealizado(@Header("Authorization") String token, @Body RealizarTransferenciaDto id);

    @POST("/marca/allCorto/aprobadas")
    Call<Collection<Marca>> getMarca(@Header("Authorization") String token);

    @POST("/devolucion/realizar")
    Call<RealizarDevolucionDto> setDevolucion(@Header("Authorization") String token, @Body DevolucionDto id);

    @POST("/productos/marcaComisionadoMovil")
    Call<Collection<ProductoModel>> getProductoAuti(@Header("Authorization") String token, @Body MarcaComisionadoDto id);

    @POST("/localizar/movil/localizado")
    Call<Boolean> getconfirmarLocalizacion(@Header("Authorization") String token, @Body LocalizarProductoCortoDto id);

    @POST("/localizar/movil")
    Call<Collection<LocalizarProductoCortoDto>> getTagweb(@Header("Authorization") String token);

    @POST("/transferencia")
    Call<Boolean> setTransferencia(@Header("Authorization") String token, @Body AltaTransferenciaDto id);

    @POST("/ajuste")
    Call<Boolean> setAjuste(@Header("Authorization") String token, @Body AltaAjusteDto id);

    /**
     * Creating an audit returns an AuditoriaMovil. finalizarAuditoria and getFinAuditoria reply
     * with the same type after posting comments or a general closing DTO.
     */
    @POST("/auditoria/addmovil")
    Call<AuditoriaMovil> addAuditoria(@Header("Authorization") String token, @Body CrearAuditoria id);

    @POST("/auditoria/EsperaUser")
    Call<Collection<AuditoriaMovil>> getAuditoriaEspera(@Header("Authorization") String token, @Body Collection<Cliente> id);

    @POST("/auditoria/RealizadoUser")
    Call<Collection<AuditoriaMovil>> getAuditoriaRealidado(@Header("Authorization") String token, @Body Collection<Cliente> id);

    @POST("/motivoDevolucion/corto")
    Call<Collection<MotivoDevolucionCortoDto>> getMotivo(@Header("Authorization") String token, @Body Collection<Cliente> id);

    @POST("/tag/EPCporMarca")
    Call<TagCortoDto> getMarcaEPC(@Header("Authorization") String token, @Body MarcaCortoDto id);

    @POST("/tag/editCaracteristicas")
    Call<TagMovil> editarTag(@Header("Authorization") String token, @Body TagMovil id);

    @POST("/auditoria/finalizarMovil")
    Call<AuditoriaMovil> finalizarAuditoria(@Header("Authorization") String token, @Body AuditoriaComentarios id);

    @POST("/escaneadosAuditoria")
    Call<EscaneadosAuditoria> addEscaneados(@Header("Authorization") String token, @Body EscaneadosAuditoria id);

    /**
     * The audit id is passed as a String and substituted into the path. It is encoded like
     * contraseña's username, so an empty id would leave an empty trailing segment.
     */
    @GET("/escaneadosAuditoria/auditorias/{auditoria}")
    Call<Collection<EscaneadosMovil>> getEscaneados(@Header("Authorization") String token, @Path("auditoria") String id);

    @GET("/tag/producto/{auditoriaid}")
    Call<Collection<Comparativo>> getComparativo(@Header("Authorization") String token, @Path("auditoriaid") String id);

    @POST("/tag/producto/focalizada")
    Call<FocalizadaDto> getFocalizado(@Header("Authorization") String token, @Body ConsultaFocalizada id);

    @POST("/auditoria/finalizarGeneralMovil")
    Call<AuditoriaMovil> getFinAuditoria(@Header("Authorization") String token, @Body AuditoriaFinGeneralDto id);

    /**
     * The body is a List here, while similar methods use Collection. Both serialize as the same
     * JSON array, so only the declared type differs.
     */
    @POST("/marca/all/aprobadas")
    Call<Collection<MarcaCortoDto>> getMarcas(@Header("Authorization") String token, @Body List<Cliente> id);

    @POST("/estacion/venta/movil")
    Call<Collection<Estacion>> getEstacionVenta(@Header("Authorization") String token, @Body Comisionado id);

    @POST("/movimientosTag/ByTagSinPage")
    Call<Collection<ListMovimientotag>> getMovimientosTag(@Header("Authorization") String token, @Body Tag id);

    /**
     * Sends a whole collection of MovimientosTag in one request and gets back a single Boolean, so
     * the reply does not say which element failed.
     */
    @POST("/movimientosTag/movil")
    Call<Boolean> setMovientos(@Header("Authorization") String token, @Body Collection<MovimientosTag> id);

    @GET("/permisos/cortomovilalien")
    Call<List<PermisosMovilAlienDto>> getPermisos(@Header("Authorization") String token);

    @POST("/marca/all/user")
    Call<Collection<MarcaCortoDto>> getMarcasUser(@Header("Authorization") String token);

    /**
     * The sale call replies with a Long rather than a Boolean or DTO. Its Call type is boxed, so
     * the unwrapped body may be null when the server sends no value.
     */
    @POST("/venta/realizar")
    Call<Long> setVendido(@Header("Authorization") String token, @Body VentaDto id);

    @POST("/soporte/solicitudmovil")
    Call<Boolean> setSoporte(@Header("Authorization") String token, @Body SolicitudSoporte id);

    /**
     * Posts the full list of ProductoFisico in one body and gets back only a Boolean, like
     * setSoporte above it.
     */
    @POST("/fisicoteorico")
    Call<Boolean> setFisicoTeorico(@Header("Authorization") String token, @Body List<ProductoFisico> id);
}
