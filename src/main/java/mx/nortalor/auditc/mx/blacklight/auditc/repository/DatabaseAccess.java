/*
 * Keeps the app's local SQLite copy of users, their clients, commissioners, stations, brands and
 * products, and reads it back for the screens that need it. Several kinds have a second table with
 * an "all" suffix, handled by a parallel set of methods. Callers get the one shared instance and
 * call open() to obtain a writable database. To refresh a table they call its Eliminar delete
 * method and then its insert method, and they read it back through list methods or lookups by
 * name. Every method uses the database field that open() sets, so open() has to run first.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Comisionado;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Estacion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Marca;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;

/**
 * Holds one helper and the database it opens; every read and write in the class goes through the
 * database field.
 */
public class DatabaseAccess {
    /**
     * Built once in the constructor from the context passed to the first getInstance call.
     */
    private SQLiteOpenHelper openHelper;
    /**
     * Null until open() runs; close() closes it but keeps the reference.
     */
    private SQLiteDatabase database;
    /**
     * The shared instance, created by the first getInstance call and reused after that.
     */
    private static DatabaseAccess instance;

    private DatabaseAccess(Context context) {
        this.openHelper = new DatabaseOpenHelper(context);
    }

    /**
     * Only the first call's context builds the helper; later calls return the same object and
     * ignore their context argument.
     */
    public static DatabaseAccess getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseAccess(context);
        }
        return instance;
    }

    /**
     * Must be called before any query, insert or delete here, since each one dereferences
     * database.
     */
    public void open(){
        this.database = openHelper.getWritableDatabase();
    }

    /**
     * The null check lets close() run before open() without throwing.
     */
    public void close()    {
        if (database != null) {
            this.database.close();
        }
    }

    /**
     * Removes every stored user row; calling it before insertaUsusarioDtoItem means only the newly
     * inserted user remains.
     */
    public void EliminarUsuarioDto(){
        database.execSQL("DELETE FROM Usuarios");
    }
    public void EliminarclientesItem() {
        database.execSQL("DELETE FROM clientesPerfilUsuario");
    }
    /**
     * Writes one row per client in the user's profile and tags each row with the profile id and
     * the user id, so getClientes can select them back by that pair. The three ids go into the SQL
     * text and only the name is bound as a parameter.
     */
    public void insertaClientesItem(UsuarioDto us){
        for (Cliente cl : us.getPerfil().getCliente()) {
            System.out.println("Cliente:"+cl.getNombre());
            String sql1 = "insert into clientesPerfilUsuario (idCliente,nombreCliente,idPerfil,idUsuario) "+
                    "values("+cl.getId()+",?,"+us.getPerfil().getId()+","+us.getId()+");";
            // String.valueOf turns a null name into the text "null" instead of SQL NULL, and the
            // same holds for the other bound values in this class.
            database.execSQL(sql1, new Object[]{String.valueOf(cl.getNombre())});
        }
    }

    /**
     * Stores one user: the id goes into the SQL text, and username, nombre, apellidos and email
     * are bound in that order.
     */
    public void insertaUsusarioDtoItem(UsuarioDto us){
            System.out.println("Usuario:"+us.getNombre());
            String sql1 = "insert into Usuarios (id,username,nombre,apellidos,email) "+
                    "values("+us.getId()+",?,?,?,?);";
            database.execSQL(sql1, new Object[]{String.valueOf(us.getUsername()), String.valueOf(us.getNombre()),
                    String.valueOf(us.getApellidos()), String.valueOf(us.getEmail())});
    }

    /**
     * Returns the clients saved under this user's profile id and user id, in cursor order.
     */
    public List<Cliente> getClientes(UsuarioDto usuariodto){
        List<Cliente> itemList = new ArrayList<Cliente>();
        String sql ="SELECT idCliente,nombreCliente FROM clientesPerfilUsuario Where idPerfil ="+usuariodto.getPerfil().getId()+" and "+
                " idUsuario = "+usuariodto.getId()+";";
        Cursor cursor = database.rawQuery(sql,null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the isAfterLast
        // check skips the loop and an empty list is returned; every other read here uses the same
        // pattern.
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Cliente cl = new Cliente();
                cl.setId(cursor.getInt(0));
                cl.setNombre(cursor.getString(1));
                itemList.add(cl);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return itemList;
    }

    /**
     * Matches on the name alone, across all profiles and users. When several rows match, each one
     * overwrites the same object, so the last row's id and name are returned. With no match, the
     * Cliente is returned as the constructor built it.
     */
    public Cliente getCliente(String cliente ){
        String sql ="SELECT idCliente,nombreCliente FROM clientesPerfilUsuario Where nombreCliente = ?;";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(cliente)});
        Cliente cl = new Cliente();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                cl.setId(cursor.getInt(0));
                cl.setNombre(cursor.getString(1));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return cl;
    }

    /**
     * Empties Comisionado so that insertaComisionadoItem refills it from scratch.
     */
    public void EliminarComisionadoItem(){
        database.execSQL("DELETE FROM Comisionado");
    }

    /**
     * The id is placed in the SQL text and the name is bound.
     */
    public void insertaComisionadoItem(Collection<Comisionado> comisionados) {
        for(Comisionado cmd:comisionados){
        // the name is stored with a leading space
        String sql = "INSERT INTO Comisionado(id,nombre) VALUES("+ cmd.getId()+",?);";
        database.execSQL(sql, new Object[]{" "+cmd.getNombre()});
        }
    }

    /**
     * Reads columns by position, taking index 0 as the id string and index 1 as the name, so the
     * table must keep the order id, nombre.
     */
    public List<Comisionado> getComisionado(){
        List<Comisionado> item = new ArrayList<Comisionado>();
        Cursor cursor = database.rawQuery("SELECT * FROM Comisionado ", null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Comisionado cm = new Comisionado();
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));
                item.add(cm);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return item;
    }

    /**
     * Compares nombre exactly. Because names are saved with a leading space, the argument needs
     * that space too: " X" matches, "X" does not. Returns the id of the last matching row, or the
     * id of a new Comisionado when nothing matches.
     */
    public String getIdComisionado(String nombreComisionado){
        String sql ="SELECT * FROM Comisionado WHERE nombre = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(nombreComisionado)});
        Comisionado cm = new Comisionado();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));

            } while (cursor.moveToNext());
            cursor.close();
        }
        return cm.getId();
    }
    /**
     * Clears ComisionadoAll, which insertaComisionadoAllItem then refills.
     */
    public void EliminarComisionadoAllItem(){
        database.execSQL("DELETE FROM ComisionadoAll");
    }

    public void insertaComisionadoAllItem(Collection<Comisionado> comisionados) {
        for(Comisionado cmd:comisionados){
            // the name is stored with a leading space
            String sql = "INSERT INTO ComisionadoAll(id,nombre) VALUES("+ cmd.getId()+",?);";
            database.execSQL(sql, new Object[]{" "+cmd.getNombre()});
        }
    }

    /**
     * Same positional mapping as getComisionado, over ComisionadoAll.
     */
    public List<Comisionado> getComisionadoAll(){
        List<Comisionado> item = new ArrayList<Comisionado>();
        Cursor cursor = database.rawQuery("SELECT * FROM ComisionadoAll ", null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Comisionado cm = new Comisionado();
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));
                item.add(cm);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return item;
    }

    /**
     * Same lookup as getIdComisionado, but over ComisionadoAll, and it follows the same
     * leading-space rule.
     */
    public String getIdComisionadoall(String nombreComisionado){
        String sql ="SELECT * FROM ComisionadoAll WHERE nombre = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(nombreComisionado)});
        Comisionado cm = new Comisionado();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));

            } while (cursor.moveToNext());
            cursor.close();
        }
        return cm.getId();
    }


    /**
     * Clears the station table that insertaEstacion fills.
     */
    public void EliminarEstacion(){
        database.execSQL("DELETE FROM Estacion");
    }

    /**
     * Each row gets the station id in the SQL text, and its name and its commissioner's id as
     * bound strings. Every station must have a commissioner set, because getComisionado().getId()
     * is called on it.
     */
    public void insertaEstacion(Collection<Estacion> estacion){
        for(Estacion es:estacion){
            String sql = "INSERT INTO estacion(id,nombre,id_Comisionado) VALUES("+
                    es.getId()+",?,?);";
            database.execSQL(sql, new Object[]{String.valueOf(es.getNombre()),
                    String.valueOf(es.getComisionado().getId())});
        }
    }

    /**
     * Filters on id_Comisionado using a bound string parameter. The returned stations carry only
     * the id and name from columns 0 and 1.
     */
    public List<Estacion> getEstacionsbyComisionado(String idComisionado){
        List<Estacion> item = new ArrayList<Estacion>();
        String sql ="SELECT * FROM estacion WHERE id_Comisionado = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(idComisionado)});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Estacion cm = new Estacion();
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));
                Comisionado com = new Comisionado();
                com.setId(cursor.getString(2));
                item.add(cm);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return item;
    }

    /**
     * Clears Estacionall before insertaEstacionall refills it.
     */
    public void EliminarEstacionall(){
        database.execSQL("DELETE FROM Estacionall");
    }

    /**
     * Looks up a station in estacionall by both name and commissioner id, so equal names under
     * different commissioners stay apart. It returns column 0 of the last matching row, held in a
     * Comisionado object, or that new object's id when nothing matches.
     */
    public String getIdEstacionall(String estacional, String idComisionado){
        String sql ="SELECT * FROM estacionall WHERE "+
                "nombre = ?"+ " and "+
                " id_Comisionado = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(estacional), String.valueOf(idComisionado)});
        Comisionado cm = new Comisionado();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return cm.getId();
    }

    /**
     * Same row layout and commissioner requirement as insertaEstacion, but written into
     * estacionall.
     */
    public void insertaEstacionall(Collection<Estacion> estacion){
        for(Estacion es:estacion){
            String sql = "INSERT INTO estacionall(id,nombre,id_Comisionado) VALUES("+
                    es.getId()+","+
                    "?"+","+
                    "?"+");";
            database.execSQL(sql, new Object[]{String.valueOf(es.getNombre()),
                    String.valueOf(es.getComisionado().getId())});
        }
    }

    /**
     * Same mapping as getEstacionsbyComisionado, over estacionall.
     */
    public List<Estacion> getEstacionallsbyComisionado(String idComisionado){
        List<Estacion> item = new ArrayList<Estacion>();
        String sql ="SELECT * FROM estacionall WHERE "+
                "id_Comisionado = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(idComisionado)});
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Estacion cm = new Estacion();
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));
                Comisionado com = new Comisionado();
                com.setId(cursor.getString(2));
                item.add(cm);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return item;
    }

    /**
     * Same name-and-commissioner lookup as getIdEstacionall, against estacion.
     */
    public String getIdEstacion(String estacional, String idComisionado){
        String sql ="SELECT * FROM estacion WHERE "+
                    "nombre = ?"+ " and "+
                    " id_Comisionado = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(estacional), String.valueOf(idComisionado)});
        Comisionado cm = new Comisionado();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                cm.setId(cursor.getString(0));
                cm.setNombre(cursor.getString(1));

            } while (cursor.moveToNext());
            cursor.close();
        }
        return cm.getId();
    }

    /**
     * Searches Productos by idProducto and idMarca, both bound as strings, and copies columns 0 to
     * 4 by position into one ProductoModel. When nothing matches, the model is returned as the
     * constructor built it.
     */
    public ProductoModel getProductosEscaneo(String idProductoseleccionado, String idMarca){
        String sql ="SELECT * FROM Productos WHERE idProducto = ?"+" and "+
        "idMarca = ?;";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(idProductoseleccionado), String.valueOf(idMarca)});
        ProductoModel pr = new ProductoModel();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                pr.setId(cursor.getInt(0));
                pr.setEpc(cursor.getString(1));
                pr.setMarca(cursor.getString(2));
                pr.setNombre(cursor.getString(3));
                pr.setidMarca(cursor.getString(4));
                cursor.moveToNext();
            } while (cursor.moveToNext());
            cursor.close();
        }
        return pr;
    }

    /**
     * Clears Producto, the table that insertaProductor fills and getProductos reads.
     */
    public void EliminarProductor(){
        database.execSQL("DELETE FROM Producto");
    }

    /**
     * The consecutive id goes into the SQL text as idProducto, and epc, brand, name and brand id
     * are bound in that order.
     */
    public void  insertaProductor(Collection<ProductoModel> productos){

        for(ProductoModel pmd:productos){
            // the epc is stored with a leading space
            String sql = "INSERT INTO Producto(idProducto,epc,marca,nombre,idMarca) VALUES("+
                    pmd.getIdconsecutivo()
                    +",?,"+
                    "?"+","+
                    "?"+","+
                    "?"+");";
            database.execSQL(sql, new Object[]{" "+pmd.getEpc(), String.valueOf(pmd.getMarca()),
                    String.valueOf(pmd.getNombre()), String.valueOf(pmd.getidmarca())});
        }
    }

    /**
     * Finds a product in Producto by exact name and returns column 0 read as an int. When nothing
     * matches, it returns the id of a new ProductoModel.
     */
    public Integer getProductos(String nombreProducto){
        String sql ="SELECT * FROM Producto WHERE nombre = ?;";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(nombreProducto)});
        ProductoModel pr = new ProductoModel();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                pr.setId(cursor.getInt(0));
                pr.setEpc(cursor.getString(1));
                pr.setMarca(cursor.getString(2));
                pr.setNombre(cursor.getString(3));
                pr.setidMarca(cursor.getString(4));
                cursor.moveToNext();
            } while (cursor.moveToNext());
            cursor.close();
        }
        return pr.getId();
    }

    /**
     * Clears marca so that insertaMarcaItem replaces its whole content.
     */
    public void EliminarmarcaItem(){
        database.execSQL("DELETE FROM marca");
    }

    /**
     * Returns column 0, as an int, of the last marca row whose name matches, or a new Marca's id
     * when none does.
     */
    public Integer getMarca(String nombreMarca){
        String sql ="SELECT * FROM marca WHERE nombre = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(nombreMarca)});
        Marca pr = new Marca();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                pr.setId(cursor.getInt(0));
                pr.setNombre(cursor.getString(1));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return pr.getId();
    }

    /**
     * The brand id is placed in the SQL text and the name is bound.
     */
    public void insertaMarcaItem(Collection<Marca> marcas) {
        for(Marca mr:marcas){
        String sql = "INSERT INTO marca(idMarca,nombre) VALUES("+mr.getId()+",?);";
        database.execSQL(sql, new Object[]{String.valueOf(mr.getNombre())});
        }
    }

    /**
     * Clears marcaall, the table read by getMarcaall and getMarcaallby.
     */
    public void EliminarmarcaallItem(){
        database.execSQL("DELETE FROM marcaall");
    }

    /**
     * Same lookup as getMarca, over marcaall.
     */
    public Integer getMarcaall(String nombreMarca){
        String sql ="SELECT * FROM marcaall WHERE nombre = ?";
        Cursor cursor = database.rawQuery(sql,new String[]{String.valueOf(nombreMarca)});
        Marca pr = new Marca();
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                pr.setId(cursor.getInt(0));
                pr.setNombre(cursor.getString(1));
            } while (cursor.moveToNext());
            cursor.close();
        }
        return pr.getId();
    }

    /**
     * Lists every marcaall row in cursor order, with column 0 as the id and column 1 as the name.
     */
    public List<Marca> getMarcaallby(){
        List<Marca> item = new ArrayList<Marca>();
        Cursor cursor = database.rawQuery("SELECT * FROM marcaall ", null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            do {
                Marca mr = new Marca();
                mr.setId(cursor.getInt(0));
                mr.setNombre(cursor.getString(1));
                item.add(mr);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return item;
    }

    /**
     * Same as insertaMarcaItem, but written into marcaall.
     */
    public void insertaMarcaallItem(Collection<Marca> marcas) {
        for(Marca mr:marcas){
            String sql = "INSERT INTO marcaall(idMarca,nombre) VALUES("+mr.getId()+",?);";
            database.execSQL(sql, new Object[]{String.valueOf(mr.getNombre())});
        }
    }

    /**
     * Clears Productos, which insertaProductos fills and getProductosEscaneo reads.
     */
    public void EliminarProductos(){
        database.execSQL("DELETE FROM Productos");
    }

    /**
     * Unlike insertaProductor, it writes both the model's id and its consecutive id, so each row
     * keeps an id column next to idProducto.
     */
    public void  insertaProductos(Collection<ProductoModel> productos){

        for(ProductoModel pmd:productos){
            // the epc is stored with a leading space
            String sql = "INSERT INTO Productos(id,idProducto,epc,marca,nombre,idMarca) VALUES("+
                    pmd.getId()+","+
                    pmd.getIdconsecutivo()+
                    ",?,"+
                    "?"+","+
                    "?"+","+
                    "?"+");";
            database.execSQL(sql, new Object[]{" "+pmd.getEpc(), String.valueOf(pmd.getMarca()),
                    String.valueOf(pmd.getNombre()), String.valueOf(pmd.getidmarca())});
        }
    }

}
