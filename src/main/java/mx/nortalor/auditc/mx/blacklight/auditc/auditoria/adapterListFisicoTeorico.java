/*
 * Adapts a list of ProductoFisico rows, showing each product's name, brand and scanned count next
 * to an editable seen count. Rows are recycled, with a ViewHolder kept in each row's tag. The
 * EditText's tag points at the item currently bound to that row, and the text watchers look it up
 * there. Typing therefore updates the caller's list, which FisicoTeoricoActivity later sends.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoFisico;

class adapterListFisicoTeorico extends ArrayAdapter<ProductoFisico> implements View.OnClickListener, View.OnFocusChangeListener {
    private List<ProductoFisico> dataSet;
    Context mContext;
    private int lastPosition = -1;
    Fragment fragment;


    /**
     * Caches each row's child views, so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView txt_producto;
        TextView txt_caracteristica;
        TextView txt_escaneos;
        EditText txt_vistos;
        LinearLayout ly_fisico;
    }

    /**
     * ArrayAdapter keeps this list rather than a copy, so getItem returns the caller's own objects
     * and edits reach them.
     */
    public adapterListFisicoTeorico(List<ProductoFisico> data, Context context) {
        super(context, R.layout.row_fisicoteorico, data);
        this.dataSet = data;
        this.mContext = context;
    }


    @Override
    public void onClick(View v) {

        int position = (Integer) v.getTag();
        ProductoFisico dataModel = getItem(position);
        final int id = v.getId();

    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        final int position = (Integer) v.getTag();
        ProductoFisico dataModel = getItem(position);
        final EditText txt_vistos;
        txt_vistos = (EditText) v.findViewById(R.id.edt_visto);
    }

    // Stores the typed count of seen items into the row's ProductoFisico
    private class MyTextWatcher implements TextWatcher {
        private View view;
        /**
         * view is the whole row, not the EditText. The watcher finds edt_visto inside it on every
         * change.
         */
        private MyTextWatcher (View view){
            this.view = view;
        }

        public void beforeTextChanged (CharSequence s,int start, int count,int after){}

        public void onTextChanged(CharSequence s, int start, int before, int count){}

        /**
         * The item is read from the EditText's tag at each change, so after recycling the value
         * goes to whichever item getView bound last. Text is trimmed and blank becomes 0; for
         * example, " 7 " stores 7.
         */
        public void afterTextChanged(Editable s){
            String value = s.toString().trim();
            int cantidad =  value.equals("")? 0:Integer.valueOf(value);
            EditText txt_vistos = (EditText) view.findViewById(R.id.edt_visto);
            ProductoFisico productoFisico = (ProductoFisico) txt_vistos.getTag();
            productoFisico.setVistas(cantidad);
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ProductoFisico dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag
        // New rows inflate the layout and fill a holder. Recycled rows reuse the holder stored in
        // their tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());

            convertView = inflater.inflate(R.layout.row_fisicoteorico, parent, false);
            viewHolder.txt_producto = (TextView) convertView.findViewById(R.id.txt_producto);
            viewHolder.txt_caracteristica = (TextView) convertView.findViewById(R.id.txt_caracteristica);
            viewHolder.txt_escaneos = (TextView) convertView.findViewById(R.id.txt_escaneados);
            viewHolder.txt_vistos = (EditText) convertView.findViewById(R.id.edt_visto);
            viewHolder.ly_fisico = (LinearLayout) convertView.findViewById(R.id.ly_fisicoteorico);
            convertView.setTag(viewHolder);
        } else {

            viewHolder = (ViewHolder) convertView.getTag();
        }

            viewHolder.txt_producto.setText(dataModel.getNombre().toString());

            String caracteristica = dataModel.getMarca().toString();
            viewHolder.txt_caracteristica.setText(caracteristica);
            // Shows the scanned total, which FisicoTeoricoActivity sets from the product's EPC
            // count.
            viewHolder.txt_escaneos.setText(dataModel.getCantidad().toString());
            // The row container gets the adapter as click listener and its position as tag, and
            // onClick reads that tag back as an Integer.
            viewHolder.ly_fisico.setOnClickListener(this);
            viewHolder.ly_fisico.setTag(position);
            // Each watcher is given the row view rather than an item, so it always finds its item
            // through the EditText's tag.
            viewHolder.txt_vistos.addTextChangedListener(new MyTextWatcher(convertView));
            // Must come before setText below. setText fires the watchers, which would otherwise
            // write this value into the row's previous item. A null count shows blank, which the
            // watchers store as 0.
            viewHolder.txt_vistos.setTag(dataModel);
            if(dataModel.getVistas() != null){
                viewHolder.txt_vistos.setText(dataModel.getVistas().toString());
            }else{
                viewHolder.txt_vistos.setText("");
            }
        return convertView;
    }
}
