/*
 * Shows a list of ProductosCantidadTransferenciaDto items as rows giving the product name, the
 * brand name and the getSintransferir quantity. getView inflates row_producto only when no
 * recycled row is passed in. It caches the row's text views in a ViewHolder stored as the row's
 * tag. On every call it fills those views from the item at the given position, so a recycled row
 * always shows its current item.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.adapterList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductosCantidadTransferenciaDto;

public class adapterListaGrupado extends ArrayAdapter<ProductosCantidadTransferenciaDto> implements View.OnClickListener{

    private List<ProductosCantidadTransferenciaDto> dataSet;
    Context mContext;

    private static class ViewHolder {
        TextView txt_item,txt_producto,txt_marca,txt_cantidad;
        ImageView imgUp;
        CheckBox chbenviar;
        LinearLayout ly_pedidos;

    }

    public adapterListaGrupado(List<ProductosCantidadTransferenciaDto> data, Context c) {
        super(c, R.layout.row_estacion, data);
        this.dataSet = data;
        this.mContext=c;

    }

    @Override
    public void onClick(View v) {

        int position=(Integer) v.getTag();
        Object object= getItem(position);


    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductosCantidadTransferenciaDto listDataModel = getItem(position);

        ViewHolder viewHolder;


        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_producto, parent, false);

            // The field named txt_producto is bound to the view with id txt_marca, and txt_marca
            // to the view with id txt_producto. The text set below follows the field names, not
            // the ids.
            viewHolder.txt_producto = (TextView) convertView.findViewById(R.id.txt_marca);
            viewHolder.txt_marca = (TextView) convertView.findViewById(R.id.txt_producto);
            viewHolder.txt_cantidad = (TextView) convertView.findViewById(R.id.txt_cantidad);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getProducto and its getMarca must be non-null for the item being drawn, and so must
        // getSintransferir, since toString is called on it. A null in any of them throws while the
        // list is drawn.
        viewHolder.txt_producto.setText(listDataModel.getProducto().getNombre());

        viewHolder.txt_marca.setText(listDataModel.getProducto().getMarca().getNombre());
        viewHolder.txt_cantidad.setText(listDataModel.getSintransferir().toString());

        return convertView;
    }
}
