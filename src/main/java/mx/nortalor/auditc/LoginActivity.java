/*
 * Signs a user in, either through a web service or, when a ping to a configured host fails,
 * against credentials saved in the activity's private preferences. The online path chains
 * asynchronous Retrofit calls: auth returns a token, loadJSONUser fetches the user with it, stores
 * it in the local database and in preferences, and then loadPermisos decides which screen to open.
 * The field data is written by loadJSONUser and read by loadPermisos, so that order must hold. The
 * offline path needs the user name, the password hash and the JSON copy of the user written by an
 * earlier online login. A separate call asks the service to send a password recovery mail.
 */
package mx.nortalor.auditc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import mx.nortalor.auditc.mx.blacklight.auditc.MainCliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Authority;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.PermisosMovilAlienDto;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TokenData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * La actividad de login de la aplicación
 */

public class LoginActivity extends AppCompatActivity {
    /**
     * Marks a saved password as a hash in the form prefix, Base64 salt, "$", Base64 key; a saved
     * value without it is plain text and is compared as is.
     */
    private static final String PASS_HASH_PREFIX = "pbkdf2$";
    /**
     * Set only by the offline login, to the saved user name that matched.
     */
    public static String username;
    /**
     * Holds the body of the last successful auth response; loadJSONUser receives the same object
     * as its argument.
     */
    public static TokenData token;
    private EditText email, password;
    private Button buttonLogin;
    /**
     * Both intents are built in onCreate, so the callbacks only add extras before starting them.
     */
    private Intent activityChangeIntentMenu;
    public Intent activityChangeIntentCliente ;
    private TextView recuperar;
    private ProgressDialog progressDialog;
    private DatabaseAccess db;
    /**
     * The user fetched by loadJSONUser; it stays null until that call succeeds, and loadPermisos
     * reads it.
     */
    UsuarioDto data;

    /**
     * Aqui se recupera el acceso a la base de datos
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The layout is used in portrait only.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.email = (EditText) findViewById(R.id.email);
        this.password = (EditText) findViewById(R.id.password);
        this.buttonLogin = (Button) findViewById(R.id.email_sign_in_button);
        this.recuperar=(TextView) findViewById(R.id.txt_recuperar);
        // The dialog cannot be cancelled by the user, so every callback branch that ends the
        // request must dismiss it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(getString(R.string.cargando));
        this.progressDialog.setCancelable(false);
        db = DatabaseAccess.getInstance(this);
        // Underlines the whole recovery text so it reads as a link.
        SpannableString spanString = new SpannableString(recuperar.getText());
        spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        recuperar.setText(spanString);

        // Preferences private to this activity; login and the callbacks use the same file, with
        // the keys from R.string.usuario and R.string.pass plus "UsuarioDto".
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        String usuarioPorDefecto = getResources().getString(R.string.usuario);
        String usuario= prefs.getString(getString(R.string.usuario), usuarioPorDefecto);
        // The literal "defaultValue" means no user name is saved, so the user is told internet is
        // needed; otherwise the saved name is filled in.
        if(usuario.equals("defaultValue")) {
            Toast.makeText(this,R.string.necesario_intenet,Toast.LENGTH_SHORT).show();
        }else{
            email.setText(usuario);
        }
        this.activityChangeIntentMenu = new Intent(this, MenuActivity.class);
        this.activityChangeIntentCliente = new Intent(this, MainCliente.class);
    }

    /**
     * Cuando se da clic a recuperar se verifica el campo del correo
     * @param view
     */
    public void recuperarPass(View view) {
        // Trimming is used only for the emptiness check; the untrimmed text is what is sent.
        if (email.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.emailnull, Toast.LENGTH_SHORT).show();
        } else {
            loadJSONContraseña(email.getText().toString());
        }

    }

    /**
     * Al entrar a la app se realiza el login haciendo la verificacion de si tiene internet o no;
     * sin internet se compara con el usuario y la contraseña guardados.
     * @param view
     */
    public void login(View view) {
        buttonLogin.setEnabled(true);

        // isOnlineNet waits for the ping process to exit, so this call blocks until the ping ends.
        if (isOnlineNet()) {
            // An empty password shows the wrong-credentials message without any request; an empty
            // email with a password does nothing at all.
            if(password.getText().length()>0) {
                if (!email.getText().toString().isEmpty() && !password.getText().toString().isEmpty()) {
                    System.out.println("entra al WS:");
                    progressDialog.show();
                    loadJSONLogin(this.email.getText().toString(),this.password.getText().toString());
                }
            }else{
                Toast.makeText(this, R.string.usuario_contraseña_incorrectos, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Reads the same keys that a successful online login writes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            String usuarioPorDefecto = getResources().getString(R.string.usuario);
            String usuario= prefs.getString(getString(R.string.usuario), usuarioPorDefecto);
            String passPorDefecto= getResources().getString(R.string.pass);
            String contraseña=prefs.getString(getString(R.string.pass),passPorDefecto);
            // Only the literal "defaultValue" means no user has been saved. The fallback is the
            // text of R.string.usuario, so offline login needs at least one earlier online login
            // that also saved the user's data.
            if(usuario.equals("defaultValue") || prefs.getString("UsuarioDto", null) == null){
                Toast.makeText(this, R.string.necesario_intenet, Toast.LENGTH_SHORT).show();
                buttonLogin.setEnabled(true);
            }else if(usuario.equals(this.email.getText().toString()) && matchesStoredPassword(this.password.getText().toString(), contraseña)) {
                // A plain-text saved password that just matched is replaced by its hash, so after
                // one offline login the stored value is hashed.
                if (!contraseña.startsWith(PASS_HASH_PREFIX)) {
                    prefs.edit().putString(getString(R.string.pass), hashPassword(this.password.getText().toString())).commit();
                }
                // Rebuilds the user saved as JSON by loadJSONUser, which includes the token set
                // there.
                UsuarioDto guardado = new Gson().fromJson(prefs.getString("UsuarioDto", null), UsuarioDto.class);
                // A profile without clients does not open the menu, as in the online login.
                if (guardado.getPerfil().getCliente().isEmpty()) {
                    Toast.makeText(this, R.string.Permisos_administrador, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The menu gets the saved user and its first client; finish() is not called on
                // this path, so the login screen stays on the back stack.
                this.activityChangeIntentMenu.putExtra("UsuarioDto", guardado);
                this.activityChangeIntentMenu.putExtra("Cliente", guardado.getPerfil().getCliente().get(0));
                LoginActivity.username = usuario;
                startActivity(this.activityChangeIntentMenu);
            }else{
                Toast.makeText(this, R.string.usuario_contraseña_incorrectos, Toast.LENGTH_SHORT).show();
                buttonLogin.setEnabled(true);
            }
        }
    }


    /**
     * Each call draws a fresh 16-byte salt, so two hashes of the same password differ; the salt
     * travels inside the result for matchesStoredPassword to reuse.
     */
    private String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // A 16-byte salt encodes to 24 Base64 characters and the 32-byte key to 44, giving
        // "pbkdf2$" + 24 chars + "$" + 44 chars with no line breaks.
        return PASS_HASH_PREFIX + Base64.encodeToString(salt, Base64.NO_WRAP) + "$"
                + Base64.encodeToString(derivePasswordKey(password, salt), Base64.NO_WRAP);
    }

    /**
     * Returns whether the typed password matches the saved value, plain or hashed.
     */
    private boolean matchesStoredPassword(String password, String stored) {
        if (!stored.startsWith(PASS_HASH_PREFIX)) {
            // A value without the prefix is plain text, so an exact string comparison decides.
            return stored.equals(password);
        }
        // The Base64 alphabet has no "$", so a well-formed value splits into exactly salt and key;
        // any other count means a malformed value and no match.
        String[] parts = stored.substring(PASS_HASH_PREFIX.length()).split("\\$");
        if (parts.length != 2) {
            return false;
        }
        // Base64.decode throws IllegalArgumentException on bad input, which counts as no match
        // rather than a crash.
        try {
            byte[] salt = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
            // Recomputes the key with the saved salt and compares whole arrays; arrays of
            // different length are unequal.
            return MessageDigest.isEqual(expected, derivePasswordKey(password, salt));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * PBKDF2 with HMAC-SHA1 over 10000 iterations and a 256-bit key gives 32 bytes; the same
     * password and salt give the same bytes, which matching relies on.
     */
    private byte[] derivePasswordKey(String password, byte[] salt) {
        try {
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 10000, 256);
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped in an unchecked one, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Aqui se esta accediendo al WS
     * @param username el correo al cual recibe la info
     * @param password el password al cual recibe la info
     */
    private void loadJSONLogin(final String username, final String password) {
        // Java field names map to lower case with underscores in JSON, for example userName to
        // user_name.
        GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();
        // A new Retrofit client is built for each request from the base URL resource.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        UsuarioData userData = new UsuarioData();
        userData.setUsername(username);
        try {
            // The password is sent as Base64 of its UTF-8 bytes; Base64.DEFAULT wraps long lines
            // and appends a newline, so "abc" becomes "YWJj\n".
            String encoded = Base64.encodeToString(password.getBytes("UTF-8"), Base64.DEFAULT);
            userData.setPassword(encoded);
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, R.string.problema_codificar_password, Toast.LENGTH_SHORT).show();
            progressDialog.dismiss();
            e.printStackTrace();
        }
        ConsumoWSMovil serviciosAPI = retrofit.create(ConsumoWSMovil.class);
        Call<TokenData> call = serviciosAPI.auth(userData);
        // The request runs in the background, and Retrofit on Android delivers the callbacks on
        // the main thread, so they can touch views directly.
        call.enqueue(new Callback<TokenData>() {
            @Override
            public void onResponse(Call<TokenData> call, Response<TokenData> response) {
                try {
                    // A non-2xx response arrives as errorBody. The switch uses the status field
                    // inside that JSON, not the HTTP code. An empty body reads as an unknown
                    // status, and a body that is not JSON counts as a failed call.
                    if (response.errorBody()!=null) {
                        JsonParser parser = new JsonParser();
                        JsonElement errorElement = parser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = errorElement.isJsonNull() ? new ErrorResponse() : new Gson().fromJson(errorElement, ErrorResponse.class);
                        System.out.println("error:" + errorResponse.getError());
                        // Status 401, 404 and 500 all show the wrong-credentials message; any
                        // other status shows the maintenance message.
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(LoginActivity.this, R.string.usuario_contraseña_incorrectos, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                            case 404:
                            case 500:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(LoginActivity.this, R.string.usuario_contraseña_incorrectos, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                            default:
                                Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                        }
                    }else{
                            // The user fetch starts before the credentials are saved below; both
                            // happen in this callback, before that fetch can call back.
                            LoginActivity.token=response.body();
                            loadJSONUser(token);
                            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPref.edit();
                            editor.putString(getString(R.string.usuario), username);
                            // Only the hash of the password is saved, never the typed text.
                            editor.putString(getString(R.string.pass), hashPassword(password));
                            editor.commit();
                            // The button stays disabled while the user and permission calls
                            // continue; their failure branches enable it again.
                            buttonLogin.setEnabled(false);
                            progressDialog.dismiss();
                    }
                } catch (IOException | JsonParseException e) {
                    // An unreadable error body or JSON that does not parse is handled like a
                    // connection failure, with the same message.
                    onFailure(call, e);
                }
            }
            @Override
            public void onFailure(Call<TokenData> call, Throwable t) {
                // indicar que ocurrió un error con la conexión
                Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                buttonLogin.setEnabled(true);
                progressDialog.dismiss();
            }
        });
    }


    /**
     * Aqui se solicita al Web Service la recuperación de la contraseña
     * @param email el correo a donde se enviara la contraseña
     */
    private void loadJSONContraseña(String email) {
        // Uses the same Gson naming policy and base URL as the login call.
        GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();
        // Here the dialog is shown by the request method itself, while for login the caller shows
        // it.
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil serviciosAPI = retrofit.create(ConsumoWSMovil.class);
        Call<Boolean> call = serviciosAPI.contraseña(email);
        call.enqueue(new Callback<Boolean>() {

            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                try {
                    if (response.errorBody()!= null) {
                        JsonParser parser = new JsonParser();
                        JsonElement errorElement = parser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = errorElement.isJsonNull() ? new ErrorResponse() : new Gson().fromJson(errorElement, ErrorResponse.class);
                        // Status 401 shows the maintenance message and 500 asks to check the user;
                        // any other status only closes the dialog without a message.
                        switch (errorResponse.getStatus()) {
                            case 401:
                                Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                            case 500:
                                Toast.makeText(LoginActivity.this, R.string.verificar_usuario, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                            default:
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        // The body tells whether the service accepted the request: true shows the
                        // recovery message and false the maintenance message.
                        if (response.body() == true) {
                            Toast.makeText(LoginActivity.this, R.string.recuperar_infomacion, Toast.LENGTH_SHORT).show();
                            buttonLogin.setEnabled(true);
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                            buttonLogin.setEnabled(true);
                        }
                        progressDialog.dismiss();
                    }
                }catch(IOException | JsonParseException e){
                    onFailure(call, e);
                }
            }
            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // indicar que ocurrió un error con la conexión
                Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                buttonLogin.setEnabled(true);
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Fetches the user for the token and saves it, then chains to loadPermisos.
     */
    private void loadJSONUser(final TokenData tokenData) {
        GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil serviciosAPI = retrofit.create(ConsumoWSMovil.class);
        // The token string is passed as the argument of the getUser call.
        Call<UsuarioDto> call = serviciosAPI.getUser(tokenData.getToken());
        call.enqueue(new Callback<UsuarioDto>() {
            @Override
            public void onResponse(Call<UsuarioDto> call, Response<UsuarioDto> response) {
                try {
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement errorElement = parser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = errorElement.isJsonNull() ? new ErrorResponse() : new Gson().fromJson(errorElement, ErrorResponse.class);
                        System.out.println("error:" + errorResponse.getError());
                        // Every status gives the same user-data-not-loaded message, including 401.
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(LoginActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                            case 404:
                            case 500:
                            default:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(LoginActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                        }
                    } else {
                        data = response.body();
                        System.out.println("consulto email:" + data.getEmail());
                        // Deletes the stored user data before inserting the new user, between open
                        // and close.
                        db.open();
                        db.EliminarUsuarioDto();
                        db.insertaUsusarioDtoItem(data);
                        db.close();
                        // The token is set after the database insert and before serialising to
                        // preferences, so the preferences copy carries it.
                        data.setToken(tokenData.getToken());
                        // This JSON is what the offline login needs; without it the offline path
                        // asks for internet.
                        getPreferences(Context.MODE_PRIVATE).edit().putString("UsuarioDto", new Gson().toJson(data)).commit();
                        if(data != null) {
                            // Uses the same token as the user call.
                            loadPermisos(tokenData.getToken());
                        }else {
                            Toast.makeText(LoginActivity.this, R.string.Contacta_tu_administrador, Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IOException | JsonParseException e) {
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<UsuarioDto> call, Throwable t) {
                // indicar que ocurrió un error con la conexión
                Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                buttonLogin.setEnabled(true);
                progressDialog.dismiss();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the login menu; returning true shows it.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Se verifica si existe o no el acceso a internet,para
     * determinar si se ingresa a través del servidor o a través
     * de el acceso a la base de datos.
     * @return devuelve el valor en cuento a conexión valida
     */
    public Boolean isOnlineNet() {
        try {
            // Sends one packet (-c 1) with a two-second deadline (-w 2); exit status 0 means a
            // reply came back, for example an unreachable host exits with a non-zero status and
            // gives false.
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getString(R.string.host_ping));
            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fetches the permission list for the token and, from it and the fetched user, picks the next
     * screen.
     */
    private void loadPermisos(String token){
        GsonBuilder gsonBuilder = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil serviciosAPI = retrofit.create(ConsumoWSMovil.class);
        // The token string is passed as the argument of the getPermisos call.
        Call<List<PermisosMovilAlienDto>> call = serviciosAPI.getPermisos(token);
        call.enqueue(new Callback<List<PermisosMovilAlienDto>>() {
            @Override
            public void onResponse(Call<List<PermisosMovilAlienDto>> call, Response<List<PermisosMovilAlienDto>> response) {
                try{
                    if (response.errorBody() != null) {
                        JsonParser parser = new JsonParser();
                        JsonElement errorElement = parser.parse(response.errorBody().string());
                        ErrorResponse errorResponse = errorElement.isJsonNull() ? new ErrorResponse() : new Gson().fromJson(errorElement, ErrorResponse.class);
                        System.out.println("error:" + errorResponse.getError());
                        switch (errorResponse.getStatus()) {
                            case 401:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(LoginActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                            case 404:
                            case 500:
                            default:
                                System.out.println("ERROR Consulta WS");
                                Toast.makeText(LoginActivity.this, R.string.datos_usuarios_no_cargados, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                                progressDialog.dismiss();
                                break;
                        }
                    }else{
                        // Copies the body into a new list; this local name hides the field, so the
                        // user is reached through LoginActivity.this.data.
                        List<PermisosMovilAlienDto> data = new ArrayList<>();
                        data.addAll(response.body());
                        // Only whether the permission list and the profile's clients are empty is
                        // checked; the permissions are not otherwise read.
                        if(!data.isEmpty() && !LoginActivity.this.data.getPerfil().getCliente().isEmpty()){
                            // The client screen gets only the user, while the menu also gets the
                            // first client and the "login" marker.
                            activityChangeIntentCliente.putExtra("UsuarioDto", LoginActivity.this.data);
                            activityChangeIntentMenu.putExtra("UsuarioDto", LoginActivity.this.data);
                            // Takes the first client of the profile, which has at least one.
                            activityChangeIntentMenu.putExtra("Cliente", LoginActivity.this.data.getPerfil().getCliente().get(0));
                            activityChangeIntentMenu.putExtra("login","Login");
                            // Deletes the stored clients before inserting those of the fetched
                            // user.
                            db.open();
                            db.EliminarclientesItem();
                            db.insertaClientesItem(LoginActivity.this.data);
                            db.close();
                            System.out.println("autorites: " + LoginActivity.this.data.getAuthorities().size());
                            // With no authorities the user is asked to contact the administrator
                            // and the button is enabled again.
                            if(!LoginActivity.this.data.getAuthorities().isEmpty()) {
                                for (Authority permisos : LoginActivity.this.data.getAuthorities()) {
                                    System.out.println(permisos.getName());
                                    // The first authority decides: "Usuario_BL" opens MainCliente
                                    // and any other opens the menu. finish() removes the login
                                    // screen from the back stack.
                                    if (permisos.getName().equals("Usuario_BL")) {
                                        startActivity(activityChangeIntentCliente);
                                        progressDialog.dismiss();
                                        finish();
                                    }else{
                                        startActivity(activityChangeIntentMenu);
                                        progressDialog.dismiss();
                                        finish();
                                    }
                                    break;
                                }
                            }else{
                                Toast.makeText(LoginActivity.this, R.string.Contacta_tu_administrador, Toast.LENGTH_SHORT).show();
                                buttonLogin.setEnabled(true);
                            }
                           }else{
                               // An empty permission list or a profile without clients shows the
                               // administrator-permissions message and enables the button.
                               Toast.makeText(LoginActivity.this, R.string.Permisos_administrador, Toast.LENGTH_SHORT).show();
                               buttonLogin.setEnabled(true);
                        }
                    }
                }catch (IOException | JsonParseException e){
                    onFailure(call, e);
                }
            }
            @Override
            public void onFailure(Call<List<PermisosMovilAlienDto>> call, Throwable t) {
                // indicar que ocurrió un error con la conexión
                Toast.makeText(LoginActivity.this, R.string.matenimiento, Toast.LENGTH_SHORT).show();
                buttonLogin.setEnabled(true);
                progressDialog.dismiss();
            }
        });
    }
}
