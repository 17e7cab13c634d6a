/*
 * Lists plain strings, one row each with the text and a locate icon. getView tags the icon with
 * the row position and makes the adapter its click listener. onClick reads that position back and
 * fetches the string, with no further action. The product passed to the constructor is kept as a
 * field alongside the list.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoModel;

public class adapterListScanGralDet extends ArrayAdapter<String> implements View.OnClickListener{

    Context mContext;
    private List<String> dataSet;
    ProductoModel productoModel;

    Fragment fragment;

    private static class ViewHolder {
        TextView txt_item;
        ImageView btn_image;
    }

    /**
     * The list passed in backs the adapter; getItem returns its strings by position.
     */
    public adapterListScanGralDet(List<String> listSet, Context context, ProductoModel productoModel){
        super(context, R.layout.row_escaneo_general_detalle, listSet);
        this.dataSet=listSet;
        this.mContext=context;
        this.productoModel = productoModel;
    }

    @Override
    public void onClick(View v) {
        // getView stores the position as an Integer tag on the locate icon.
        int position = (Integer) v.getTag();
        Object object = getItem(position);
        String data = (String) object;
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        String data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        // The row layout is inflated only when no view is available to recycle; the holder then
        // caches the text and icon views.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_escaneo_general_detalle, parent, false);
            viewHolder.txt_item = (TextView) convertView.findViewById(R.id.txt_item);
            viewHolder.btn_image = (ImageView) convertView.findViewById(R.id.btn_localizar);

            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        // Text, listener and tag are reset on every bind, so a recycled row's icon always refers
        // to the row's current position.
        viewHolder.txt_item.setText(data.toString());
        viewHolder.btn_image.setOnClickListener(this);
        viewHolder.btn_image.setTag(position);
        // Return the completed view to render on screen
        return convertView;
    }
}
