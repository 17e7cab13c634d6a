/*
 * Shows a tag's characteristics as name/value rows, each with an edit icon. Tapping the icon opens
 * a dialog that shows the row's name and an editable value. Confirming the dialog writes the new
 * value into the matching characteristics of the shared TagMovil, rebuilds the adapter's list from
 * those characteristics and redraws it. It then sends the whole tag to the server through Retrofit
 * with the user's token. A progress dialog covers the request and a toast reports the outcome;
 * getView stores each row's position on its icon so onClick can find the item.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CaracteristicaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ErrorResponse;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.TagMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.ws.ConsumoWSMovil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AdapterListDosEditItem extends ArrayAdapter<EstacionesData> implements View.OnClickListener{

    Context mContext;
    private List<EstacionesData> dataSet;
    /**
     * Created anew for each request in editarTag and dismissed from the Retrofit callbacks.
     */
    private ProgressDialog progressDialogEdit;

    /**
     * The tag being edited. Each confirmed edit replaces its characteristics list, and the whole
     * object is what gets sent to the server.
     */
    TagMovil tagMovil;
    /**
     * Supplies the token passed as the first argument to editarTag.
     */
    UsuarioDto usuarioDto;

    /**
     * Caches a row's views in the row's tag, so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        TextView txt_estacio;
        TextView txt_items;
        ImageView editar;
        LinearLayout ly_estaciones;
    }

    /**
     * listSet is kept as dataSet and also backs the ArrayAdapter, so emptying and refilling
     * dataSet changes what the list shows.
     */
    public AdapterListDosEditItem(List<EstacionesData> listSet, Context context, TagMovil tagMovil, UsuarioDto usuarioDto){
        super(context, R.layout.row_estaciones_edit, listSet);
        this.dataSet=listSet;
        this.mContext=context;
        this.tagMovil=tagMovil;
        this.usuarioDto=usuarioDto;
    }

    @Override
    public void onClick(View v) {
        // getView set this tag to the row position as an Integer.
        int position = (Integer) v.getTag();
        Object object = getItem(position);
        final EstacionesData listEstTemp = (EstacionesData) object;
        final EstacionesData listAdapterTemp = dataSet.get(position);

        final EstacionesData listCheckTemp = new EstacionesData();
        final EstacionesData estacionesdData = dataSet.get(position);

        switch (v.getId()) {
            case R.id.editar:
            {

                final Dialog dialog = new Dialog(getContext());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_editar_caracteristica);
                dialog.show();
                TextView textViewTemp = (TextView)dialog.findViewById(R.id.txt_estacio);
                final EditText editTextTemp = (EditText)dialog.findViewById(R.id.txt_items);

                // The dialog opens with the row's current name and value.
                textViewTemp.setText(estacionesdData.getEstacion());
                editTextTemp.setText(estacionesdData.getItems());

                Button btnCancelar = (Button)dialog.findViewById(R.id.button_cancelar);
                Button btnEditar = (Button)dialog.findViewById(R.id.button_editar);

                final TextView txt_estacio = textViewTemp;
                final EditText txt_items = editTextTemp;

                btnCancelar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<CaracteristicaData> temp= new ArrayList<CaracteristicaData>() ;
                        // Each characteristic for which the name comparison holds takes the typed
                        // value. Every characteristic, edited or not, is then copied to temp, so
                        // the order and the count stay the same.
                        for (CaracteristicaData item :tagMovil.getCaracteristicas()) {
                            if(item.getCarcateristica().equals(txt_estacio.getText())){
                                item.setValor(txt_items.getText().toString());
                            }
                            temp.add(item);
                        }
                        tagMovil.setCaracteristicas(null);
                        tagMovil.setCaracteristicas(temp);

                        // dataSet is the adapter's backing list, so it is emptied and refilled
                        // rather than replaced. The rebuild makes one row per characteristic; for
                        // example, three characteristics give three rows.
                        dataSet.clear();

                        List<EstacionesData> estacionesDataList= new ArrayList<EstacionesData>() ;
                        for (CaracteristicaData item :temp) {
                            EstacionesData listEstTemp = new EstacionesData();
                            listEstTemp.setEstacion(item.getCarcateristica());
                            listEstTemp.setItems(item.getValor());
                            estacionesDataList.add(listEstTemp);
                        }

                        dataSet.addAll(estacionesDataList);
                        // The list shows the new value before the server replies, and a failed
                        // request does not revert it.
                        notifyDataSetChanged();
                        // Sends the entire tag, not just the edited value.
                        editarTag(tagMovil);
                        dialog.dismiss();
                    }
                });
            }
                break;
        }
    }

    private void editarTag(TagMovil tagM){

        // JSON field names are mapped to lower case with underscores; for example, a field named
        // fooBar is read and written as foo_bar.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();

        progressDialogEdit = new ProgressDialog(getContext());
        progressDialogEdit.setMessage("Editando información");
        progressDialogEdit.setCanceledOnTouchOutside(false);
        progressDialogEdit.show();

        // A new Retrofit client is built for each edit, with its base URL read from the URL_BASE
        // string resource.
        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(getContext().getResources().getString(R.string.URL_BASE))
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        ConsumoWSMovil consumoWS = adapter.create(ConsumoWSMovil.class);
        Call<TagMovil> call = consumoWS.editarTag(this.usuarioDto.getToken(), tagM);
        call.enqueue(new Callback<TagMovil>() {
            @Override
            public void onResponse(Call<TagMovil> call, Response<TagMovil> response) {
                try {
                    // A non-null error body means the server did not return success. Its JSON is
                    // read as ErrorResponse, and every status, or a body that is empty or not JSON,
                    // ends the same way: the dialog closes and "Intente de nuevo" is shown.
                    if(response.errorBody()!=null) {
                        JsonElement error = new JsonParser().parse(response.errorBody().string());
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(error, ErrorResponse.class);
                        switch (errorResponse == null ? 0 : errorResponse.getStatus()){
                            case 401:
                                //No autorizado
                                progressDialogEdit.dismiss();
                                Toast.makeText(getContext(), "Intente de nuevo", Toast.LENGTH_LONG).show();
                                break;
                            case 500:
                                progressDialogEdit.dismiss();
                                Toast.makeText(getContext(), "Intente de nuevo", Toast.LENGTH_LONG).show();
                                break;
                            default:
                                progressDialogEdit.dismiss();
                                Toast.makeText(getContext(), "Intente de nuevo", Toast.LENGTH_LONG).show();

                                break;
                        }
                    }else{
                        // A success response counts as an edit only when the returned tag has a
                        // producto; otherwise the user sees the same retry toast as on errors.
                        TagMovil articulo = response.body();
                        System.out.println("autentico:" + articulo.getProducto());
                        if(articulo.getProducto() != null){
                            Toast.makeText(getContext(), "Artículo Editado.", Toast.LENGTH_LONG).show();
                        }else{
                            progressDialogEdit.dismiss();
                            Toast.makeText(getContext(), "Intente de nuevo", Toast.LENGTH_LONG).show();
                        }
                        // Dismissing here covers the success path; when the else branch above
                        // already dismissed the dialog, this second call is reached too.
                        progressDialogEdit.dismiss();
                    }
                }catch (IOException e){

                }catch (JsonParseException e){
                    progressDialogEdit.dismiss();
                    Toast.makeText(getContext(), "Intente de nuevo", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<TagMovil> call, Throwable t) {
                // On a transport failure the progress dialog closes and "Intente de nuevo" is shown.
                progressDialogEdit.dismiss();
                Toast.makeText(getContext(), "Intente de nuevo", Toast.LENGTH_LONG).show();
            }
        });
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        EstacionesData listEst = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_estaciones_edit, parent, false);
            viewHolder.txt_estacio = (TextView) convertView.findViewById(R.id.txt_estacion);
            viewHolder.txt_items = (TextView) convertView.findViewById(R.id.txt_items);
            viewHolder.editar = (ImageView) convertView.findViewById(R.id.editar);
            viewHolder.ly_estaciones = (LinearLayout)convertView.findViewById(R.id.ly_estaciones);
            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }
        // When items is null, the text view is left blank.
        if(listEst.getItems()!=null){
             viewHolder.txt_items.setText(listEst.getItems());
            viewHolder.txt_items.setTag(listEst);
        }else{
            viewHolder.txt_items.setText("");
        }
        // The listener is the adapter itself. The position tag is reset on every bind, so a
        // recycled row's icon points to the row's new item.
        viewHolder.editar.setOnClickListener(this);
        viewHolder.editar.setTag(position);
        viewHolder.txt_estacio.setText(listEst.getEstacion());

        // Return the completed view to render on screen
        return convertView;
    }
}
