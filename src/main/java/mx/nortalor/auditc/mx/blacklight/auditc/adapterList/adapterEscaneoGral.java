/*
 * Lists scanned products, one row per product showing its name, brand and EPC count. getView binds
 * only products that have a brand and makes those rows clickable. A click opens
 * GeneralDetalleActivity with the user, the client, the audit, the full product list, the tapped
 * product and the general summary, all taken from the constructor. The row's position, stored as
 * its tag, links the click back to its product.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.GeneralDetalleActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ResumenGeneral;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;

public class adapterEscaneoGral extends ArrayAdapter<ProductoModel> implements View.OnClickListener {

    Context mContext;
    private List<ProductoModel> dataSet;
    /**
     * The same list as dataSet. It is sent whole as the "ProductoModels" extra through a cast to
     * Serializable, so its runtime type must be serializable.
     */
    List<ProductoModel> productoModels;
    UsuarioDto dataUser;
    /**
     * data holds the audit passed to the constructor, which is sent as the "AuditoriaMovil" extra.
     */
    AuditoriaMovil data, auditoriaMovil;
    Cliente cliente;
    ResumenGeneral resumenGeneral;

    private static class ViewHolder {
        TextView txt_producto;
        TextView txt_marca;
        TextView txt_items;
        LinearLayout ly_escaneo_general;
    }

    public adapterEscaneoGral(List<ProductoModel> listSet, Context context, AuditoriaMovil auditoria, UsuarioDto dataUser, Cliente cliente, ResumenGeneral resumenGeneral){
        super(context, R.layout.row_escaneos, listSet);
        this.dataSet=listSet;
        this.mContext=context;
        this.productoModels=listSet;
        this.dataUser = dataUser;
        this.data= auditoria;
        this.cliente = cliente;
        this.resumenGeneral = resumenGeneral;
    }

    @Override
    public void onClick(View v) {
        // getView stores the row position as an Integer tag on the clickable layout.
        int position = (Integer) v.getTag();
        Object object = getItem(position);
        // This local data hides the audit field, which is why the extra below reaches the audit
        // through this.data.
        final ProductoModel data = (ProductoModel) object;

        List<ProductoModel> prodIns = new ArrayList<ProductoModel>();
        prodIns.add(data);
        switch (v.getId()){
            case R.id.ly_escaneo_general:
                // The detail screen is started from the adapter's context with every value it
                // receives.
                Intent intentMenu = new Intent(getContext(), GeneralDetalleActivity.class);
                intentMenu.putExtra("UsuarioDto", dataUser);
                intentMenu.putExtra("Cliente", cliente);
                intentMenu.putExtra("AuditoriaMovil", this.data);
                intentMenu.putExtra("ProductoModels", (Serializable) productoModels);
                intentMenu.putExtra("productoModel", data);
                intentMenu.putExtra("ResumenGeneral", resumenGeneral);
                getContext().startActivity(intentMenu);
                break;
        }
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ProductoModel data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_escaneo_general, parent, false);
            viewHolder.txt_producto = (TextView) convertView.findViewById(R.id.txt_producto);
            viewHolder.txt_marca = (TextView) convertView.findViewById(R.id.txt_marca);
            viewHolder.txt_items = (TextView) convertView.findViewById(R.id.txt_items);
            viewHolder.ly_escaneo_general = (LinearLayout) convertView.findViewById(R.id.ly_escaneo_general);
            result=convertView;
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // A row is filled and made clickable only when the product and its brand are both
        // non-null; getNombre must then also be non-null. The count is the size of the EPC list;
        // for example, 12 EPCs show "12".
        if(data != null && data.getMarca()!=null) {
            viewHolder.txt_items.setText(""+data.getEpcs().size());
            viewHolder.txt_marca.setText(data.getMarca().toString());
            viewHolder.txt_producto.setText(data.getNombre().toString());
            viewHolder.ly_escaneo_general.setOnClickListener(this);
            // Re-tagging on every bind keeps a recycled row's click tied to its current position.
            viewHolder.ly_escaneo_general.setTag(position);
        } else {
            // A recycled row drops the texts and the click of the product it showed before.
            viewHolder.txt_items.setText("");
            viewHolder.txt_marca.setText("");
            viewHolder.txt_producto.setText("");
            viewHolder.ly_escaneo_general.setOnClickListener(null);
        }
        // Return the completed view to render on screen
        return convertView;
    }
}
