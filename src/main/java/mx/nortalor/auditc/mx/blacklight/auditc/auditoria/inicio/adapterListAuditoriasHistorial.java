/*
 * Turns a list of AuditoriaMovil records into rows of the row_auditorias_pendientes layout for a
 * history list. getView inflates a row only when no recycled one is given and caches its child
 * views in a ViewHolder kept in the row's tag. It fills station, product and brand from the first
 * element of each list, writes date and commissioner, and shows the audit type in blue. onClick
 * reads a row position from the clicked view's Integer tag and looks up the same record.
 * isOnlineNet reports whether one ping to the host_ping resource succeeds.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

class adapterListAuditoriasHistorial extends ArrayAdapter<AuditoriaMovil> implements View.OnClickListener{
    private List<AuditoriaMovil> dataSet;
    Context mContext;
    Fragment fragment;
    UsuarioDto dataUser;

    /**
     * Runs one ping with a two-second deadline and blocks the calling thread in waitFor until the
     * process ends. Exit code 0 gives true. Any other exit code gives false, and so does any
     * exception, such as the process failing to start or the wait being interrupted; the exception
     * is printed first.
     */
    public Boolean isOnlineNet() {

        try {
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 -w 2 " + getContext().getString(R.string.host_ping));

            int val = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    // View lookup cache
    private static class ViewHolder {
        /**
         * Each field is filled once, when its row is inflated, so a recycled row skips the
         * findViewById lookups.
         */
        private TextView txtTipoAuditoria;
        private TextView txt_fecha;
        private TextView txtLugar;
        private TextView txtProducto;
        private TextView txtMarca;
        private TextView txtComisionado;
        private LinearLayout ln_row;
        private LinearLayout ly_auditoria;
    }

    /**
     * The same list goes to ArrayAdapter and to dataSet, so a position from getItem also indexes
     * dataSet.
     */
    public adapterListAuditoriasHistorial(List<AuditoriaMovil> data, Context context, UsuarioDto dataUser) {
        super(context, R.layout.row_auditorias_pendientes, data);
        this.dataSet = data;
        this.mContext=context;
        this.dataUser=dataUser;

    }

    @Override
    public void onClick(View v) {

        // The clicked view's tag must be an Integer row position. A missing tag fails on unboxing,
        // and a tag of another type fails on the cast.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        dataSet.get(position).getProducto();
        AuditoriaMovil dataModelSave= new AuditoriaMovil();

        AuditoriaMovil dato = dataSet.get(position);
        DatabaseAccess db = DatabaseAccess.getInstance(getContext());

        int id=v.getId();

    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuditoriaMovil dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // The parent is passed with attachToRoot false, so the row gets its layout params from the
        // parent and the ListView attaches it itself.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.row_auditorias_pendientes, parent, false);
            viewHolder.txtTipoAuditoria = (TextView) convertView.findViewById(R.id.txtTipoAuditoria);
            viewHolder.txtLugar = (TextView) convertView.findViewById(R.id.txt_lugar);
            viewHolder.txtProducto = (TextView) convertView.findViewById(R.id.txt_producto);
            viewHolder.txtMarca = (TextView) convertView.findViewById(R.id.txt_marca);
            viewHolder.txtComisionado = (TextView) convertView.findViewById(R.id.txt_comisionado);
            viewHolder.txt_fecha = (TextView) convertView.findViewById(R.id.txt_fecha);
            viewHolder.ly_auditoria = (LinearLayout) convertView.findViewById(R.id.ly_auditoria);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Only element 0 is shown, so a non-null list must hold at least one item. A null list
        // makes the label INVISIBLE, not GONE, so it keeps its space and the row layout does not
        // shift.
        if(dataModel.getEstacion()!=null) {
            viewHolder.txtLugar.setVisibility(View.VISIBLE);
            viewHolder.txtLugar.setText(dataModel.getEstacion().get(0));
        }else{
            viewHolder.txtLugar.setVisibility(View.INVISIBLE);
        }
        if(dataModel.getProducto()!=null) {
            viewHolder.txtProducto.setVisibility(View.VISIBLE);
            viewHolder.txtProducto.setText(dataModel.getProducto().get(0));
        }else{
            viewHolder.txtProducto.setVisibility(View.INVISIBLE);
        }
        if(dataModel.getMarca()!=null) {
            viewHolder.txtMarca.setVisibility(View.VISIBLE);
            viewHolder.txtMarca.setText(dataModel.getMarca().get(0));
        }else{
            viewHolder.txtMarca.setVisibility(View.INVISIBLE);
        }
        // Date and commissioner are written on every bind, so a recycled row never keeps values
        // from its previous record.
        viewHolder.txt_fecha.setText(dataModel.getFecha());
        viewHolder.txtComisionado.setText(dataModel.getComisionado());

        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

        // History rows always get the blue type color, with no date or state check like the one in
        // the pending adapter.
        viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.azul));
        // A null type empties the label, so a recycled row does not keep the text from its last
        // binding.
        if(dataModel.getTipoauditoria()!=null){
            viewHolder.txtTipoAuditoria.setText(dataModel.getTipoauditoria());
        }else{
            viewHolder.txtTipoAuditoria.setText("");
        }
        return convertView;
    }
}
