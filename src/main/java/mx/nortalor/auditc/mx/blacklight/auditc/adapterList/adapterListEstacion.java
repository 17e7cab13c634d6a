/*
 * Lists ProductoData rows with name, brand, quantity and a check box, and keeps each check state
 * on the data item rather than in the view. Tapping a row's box flips that item's check flag
 * through onClick, which finds the item by the position stored as the box's tag. Each time getView
 * binds a row it sets the box from the flag, so recycled rows show their own item's state.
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
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ProductoData;

public class adapterListEstacion extends ArrayAdapter<ProductoData> implements View.OnClickListener{

    Context mContext;
    private List<ProductoData> dataSet;

    private static class ViewHolder {
        TextView txt_item;
        TextView txt_marca;
        TextView txt_producto;
        TextView txt_cantidad;
        CheckBox chbenviar;
        ImageView imgUp;
        LinearLayout ly_pedidos;
    }

    public adapterListEstacion(List<ProductoData> listSet, Context context){
        super(context, R.layout.row_estacion, listSet);
        this.dataSet=listSet;
        this.mContext=context;

    }

    /**
     * The CheckBox toggles itself on a click, and this handler flips the item's flag too; because
     * getView keeps the two equal, they stay in step.
     */
    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        Object object = getItem(position);
        final ProductoData data = (ProductoData) object;

        switch (v.getId()){
            case R.id.chbenviar:
                // A true flag becomes false and a false flag becomes true.
                if(data.isCheck() == true){
                    data.setCheck(false);
                }else{
                    data.setCheck(true);
                }
                break;
        }
    }

    private int lastPosition = -1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        ProductoData data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        final View result;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_estacion, parent, false);
            // txt_producto holds the view with id txt_marca and receives the name, while txt_marca
            // holds the view with id txt_producto and receives the brand.
            viewHolder.txt_producto = (TextView) convertView.findViewById(R.id.txt_marca);
            viewHolder.txt_marca = (TextView) convertView.findViewById(R.id.txt_producto);
            viewHolder.txt_cantidad = (TextView) convertView.findViewById(R.id.txt_cantidad);
            viewHolder.chbenviar = (CheckBox) convertView.findViewById(R.id.chbenviar);
            result=convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result=convertView;
        }

        viewHolder.txt_producto.setText(data.getNombre());
        viewHolder.txt_marca.setText(data.getMarca());
        // getCantidad must be non-null, because toString turns the quantity into text; for
        // example, 5 shows "5".
        viewHolder.txt_cantidad.setText(data.getCantidad().toString());
        viewHolder.chbenviar.setChecked(data.isCheck());
        viewHolder.chbenviar.setOnClickListener(this);
        // The position tag is reset on each bind, so a click on a recycled row flips the flag of
        // the item the row now shows.
        viewHolder.chbenviar.setTag(position);

        // Return the completed view to render on screen
        return convertView;
    }
}
