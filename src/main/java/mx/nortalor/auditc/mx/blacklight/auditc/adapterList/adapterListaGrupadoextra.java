/*
 * Lists ProductosCantidadTransferenciaDto items with the product name, the brand name, the
 * getSobrante quantity and a checkbox tied to the item's check flag. getView sets the checkbox
 * from isCheck. It also tags the checkbox with the row position and registers this adapter as its
 * click listener. onClick reads that position back and flips the item's flag, so the flag in the
 * data list, not the checkbox widget, decides what a redrawn or recycled row shows.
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

public class adapterListaGrupadoextra extends ArrayAdapter<ProductosCantidadTransferenciaDto> implements View.OnClickListener{

    private List<ProductosCantidadTransferenciaDto> dataSet;
    Context mContext;

    private static class ViewHolder {
        TextView txt_item,txt_producto,txt_marca,txt_cantidad;
        ImageView imgUp;
        CheckBox chbenviar;
        LinearLayout ly_pedidos;

    }

    public adapterListaGrupadoextra(List<ProductosCantidadTransferenciaDto> data, Context c) {
        super(c, R.layout.row_estacion, data);
        this.dataSet = data;
        this.mContext=c;

    }

    @Override
    public void onClick(View v) {

        // The tag is the position stored by getView, and the cast fails if a view without an
        // Integer tag reaches this listener.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        ProductosCantidadTransferenciaDto dataModel=(ProductosCantidadTransferenciaDto)object;

        switch (v.getId())
        {
            // Only clicks from the chbenviar checkbox are handled; a click from any other view id
            // leaves the item unchanged.
            case R.id.chbenviar:
                if(dataModel.isCheck())
                {
                    dataModel.setCheck(false);

                }else{
                    dataModel.setCheck(true);

                }
                break;
        }

    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ProductosCantidadTransferenciaDto listDataModel = getItem(position);

        ViewHolder viewHolder;


        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_estacion, parent, false);

            viewHolder.txt_producto = (TextView) convertView.findViewById(R.id.txt_marca);
            viewHolder.txt_marca = (TextView) convertView.findViewById(R.id.txt_producto);
            viewHolder.txt_cantidad = (TextView) convertView.findViewById(R.id.txt_cantidad);

            viewHolder.chbenviar = (CheckBox) convertView.findViewById(R.id.chbenviar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.txt_producto.setText(listDataModel.getProducto().getNombre());
        viewHolder.txt_marca.setText(listDataModel.getProducto().getMarca().getNombre());
        viewHolder.txt_cantidad.setText(listDataModel.getSobrante().toString());
        // This is set from the model on every bind because a recycled row's checkbox still shows
        // the previous item's state.
        viewHolder.chbenviar.setChecked(listDataModel.isCheck());

        viewHolder.chbenviar.setOnClickListener(this);
        // The position tag is refreshed on every bind. Otherwise a recycled checkbox would keep
        // the position of the row it showed before, and onClick would toggle that other item.
        viewHolder.chbenviar.setTag(position);

        return convertView;
    }
}
