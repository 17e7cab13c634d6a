/*
 * Read-only list adapter that shows each EstacionesData as a row with its name and items text. It
 * reuses row views through a holder stored in each view's tag.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;

public class AdapterListDosItem extends ArrayAdapter<EstacionesData>{

    Context mContext;
    private List<EstacionesData> dataSet;
    private static class ViewHolder {
        TextView txt_estacio;
        TextView txt_items;
    }

    /**
     * The list passed in backs the adapter, so changes made to it appear after
     * notifyDataSetChanged.
     */
    public AdapterListDosItem(List<EstacionesData> listSet, Context context){
        super(context, R.layout.row_escaneos, listSet);
        this.dataSet=listSet;
        this.mContext=context;
    }


    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        EstacionesData listEst = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // convertView is null when the list has no row to recycle; only then is the row layout
        // inflated and its views cached in the holder.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_estaciones, parent, false);
            viewHolder.txt_estacio = (TextView) convertView.findViewById(R.id.txt_estacion);
            viewHolder.txt_items = (TextView) convertView.findViewById(R.id.txt_items);
            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }
        // When items is null the text is not set, so a recycled row keeps whatever items text it
        // already had.
        if(listEst.getItems()!=null){
            viewHolder.txt_items.setText(listEst.getItems());
        }
        viewHolder.txt_estacio.setText(listEst.getEstacion());

        // Return the completed view to render on screen
        return convertView;
    }
}
