/*
 * Shows one row per EscaneadosMovil with its total, validated count, type and scanned count. It
 * reuses row views through a holder kept in each view's tag. onClick reads the row position from
 * the clicked view's tag and fetches that item, and takes no further action.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EscaneadosMovil;

public class adapterListAuditoriaEscaneo extends ArrayAdapter<EscaneadosMovil> implements View.OnClickListener {

    Context mContext;
    private List<EscaneadosMovil> dataSet;

    private static class ViewHolder {
        TextView txt_escaneo;
        TextView txt_prod_escaneados;
        TextView txt_producto_validos;
        TextView txt_tipo;
        LinearLayout ly_auditoria_escaneos;
    }

    /**
     * The list passed in backs the adapter; its items are what getItem returns by position.
     */
    public adapterListAuditoriaEscaneo(List<EscaneadosMovil> listSet, Context context){
        super(context, R.layout.row_escaneos, listSet);
        this.dataSet=listSet;
        this.mContext=context;
    }

    @Override
    public void onClick(View v) {
        // Expects the view's tag to be an Integer position; a tag of any other type throws
        // ClassCastException.
        int position = (Integer) v.getTag();
        Object object = getItem(position);
        final EscaneadosMovil data = (EscaneadosMovil) object;
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        EscaneadosMovil data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // The row layout is inflated only when there is no view to recycle; after that, the holder
        // is read back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_escaneos_audi, parent, false);
            viewHolder.txt_escaneo = (TextView) convertView.findViewById(R.id.txt_escaneo);
            viewHolder.txt_tipo = (TextView) convertView.findViewById(R.id.txt_tipo);
            viewHolder.txt_prod_escaneados = (TextView) convertView.findViewById(R.id.txt_prod_escaneados);
            viewHolder.txt_producto_validos = (TextView) convertView.findViewById(R.id.txt_producto_validos);
            viewHolder.ly_auditoria_escaneos = (LinearLayout) convertView.findViewById(R.id.ly_auditoria_escaneos);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Every bind overwrites the total, validated and type texts, so a recycled row shows
        // nothing left over from its previous item in these fields.
        viewHolder.txt_escaneo.setText(data.getTotal());
        viewHolder.txt_producto_validos.setText(data.getValidados());
        viewHolder.txt_tipo.setText(data.getTipo());
        // Escaneados is the only field checked for null. When it is null the count is left blank.
        if(data.getEscaneados() != null)
            viewHolder.txt_prod_escaneados.setText(data.getEscaneados().toString());
        else
            viewHolder.txt_prod_escaneados.setText("");

        // Return the completed view to render on screen
        return convertView;
    }
}
