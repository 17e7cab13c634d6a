/*
 * Shows a list of ListMovimientotag entries as rows from the row_produccion layout, each giving
 * the entry's estacion and fecha. getView inflates a row only when none is recycled and keeps the
 * row's views in a ViewHolder held in the row's tag. On every call it sets both texts from the
 * item at the given position.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ListMovimientotag;

public class adapterListescanearproduccion extends ArrayAdapter<ListMovimientotag> {

    private List<ListMovimientotag> dataSet;
    Context mContext;
    private static class ViewHolder {
        TextView txt_visto;
        TextView txt_primera;
        ImageView imag_flecha;

    }
    public adapterListescanearproduccion(List<ListMovimientotag> data, Context c) {
        super(c, R.layout.row_produccion, data);
        this.dataSet = data;
        this.mContext=c;

    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListMovimientotag dataModel = getItem(position);

        ViewHolder viewHolder; // view lookup cache stored in tag

        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_produccion, parent, false);

            viewHolder.txt_visto = (TextView) convertView.findViewById(R.id.txt_visto);
            viewHolder.txt_primera = (TextView) convertView.findViewById(R.id.txt_primera);

            viewHolder.imag_flecha = (ImageView) convertView.findViewById(R.id.imag_flecha);

            // This print runs only when a new row is inflated, not when a recycled row is rebound,
            // so it does not log every item shown.
            System.out.println("Movimiento lista: " + dataModel.getEstacion());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The estacion and fecha values are set on every call. They replace whatever text a
        // recycled row still held from the item it showed before.
        viewHolder.txt_visto.setText(dataModel.getEstacion());
        viewHolder.txt_primera.setText(dataModel.getFecha());

        return convertView;
    }
}
