/*
 * Binds pending AuditoriaMovil records into list rows and opens an audit screen when a row is
 * tapped. getView reuses rows through a ViewHolder kept in the row tag and fills the text fields.
 * It colors the type label by comparing the audit date with today and then by state. It also
 * stores the row position in ly_auditoria's tag and registers this adapter as that view's click
 * listener. onClick reads the position back and starts either the summary or the general scan
 * activity, passing the user, client and audit as extras. It then finishes the hosting context,
 * which must therefore be an Activity.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.auditoria.inicio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.Focalizada.AuditoriaResumenActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.auditoria.General.AuditoriaGeneralEscaneoActivity;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.AuditoriaMovil;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.Cliente;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.UsuarioDto;
import mx.nortalor.auditc.mx.blacklight.auditc.repository.DatabaseAccess;

class adapterListAuditoriasPendientes extends ArrayAdapter<AuditoriaMovil> implements View.OnClickListener{
    private List<AuditoriaMovil> dataSet;
    Context mContext;
    Cliente cliente;
    Fragment fragment;
    UsuarioDto dataUser;

    /**
     * One ping with a two-second deadline that blocks until the process ends. The result is true
     * only for exit code 0; a failure to start or an interrupted wait is printed and gives false.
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
     * dataUser and cliente are held only so onClick can forward them as the "UsuarioDto" and
     * "Cliente" extras.
     */
    public adapterListAuditoriasPendientes(List<AuditoriaMovil> data, Context context, UsuarioDto dataUser, Cliente cliente) {
        super(context, R.layout.row_auditorias_pendientes, data);
        this.dataSet = data;
        this.mContext=context;
        this.dataUser=dataUser;
        this.cliente=cliente;

    }

    @Override
    public void onClick(View v) {

        // The position comes from the tag that getView sets on ly_auditoria on every bind, so it
        // matches the record currently shown in that row.
        int position=(Integer) v.getTag();
        Object object= getItem(position);
        dataSet.get(position).getProducto();
        AuditoriaMovil dataModelSave= new AuditoriaMovil();

        AuditoriaMovil dato = dataSet.get(position);
        DatabaseAccess db = DatabaseAccess.getInstance(getContext());

        int id=v.getId();
        // Only ly_auditoria is handled; a click from any other view id ends without effect.
        switch (id)
        {
            case R.id.ly_auditoria:
                AuditoriaMovil auditoria= dataSet.get(position);
                // Only the exact string "Focalizada" opens the summary screen. Every other type,
                // null included, opens the general scan screen.
                if("Focalizada".equals(auditoria.getTipoauditoria())) {
                    Intent prod = new Intent(getContext(), AuditoriaResumenActivity.class);
                    prod.putExtra("UsuarioDto",dataUser);
                    prod.putExtra("Cliente",cliente);
                    prod.putExtra("AuditoriaMovil",auditoria);
                    getContext().startActivity(prod);
                    // The cast throws unless the adapter was built with an Activity context.
                    // finish closes the list screen once the next screen has been started.
                    Activity activity = (Activity) getContext();
                    activity.finish();
                }else{
                    Intent prod = new Intent(getContext(), AuditoriaGeneralEscaneoActivity.class);
                    prod.putExtra("UsuarioDto",dataUser);
                    prod.putExtra("Cliente",cliente);
                    prod.putExtra("AuditoriaMovil",auditoria);
                    getContext().startActivity(prod);
                    Activity activity = (Activity) getContext();
                    activity.finish();
                }
                break;
        }
    }

    private int lastPosition = -1;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AuditoriaMovil dataModel = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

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
        viewHolder.txt_fecha.setText(dataModel.getFecha());
        viewHolder.txtComisionado.setText(dataModel.getComisionado());

        // Today is formatted and then parsed with the same pattern, which drops the time of day.
        // The comparison below is therefore by calendar day only.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");

        String fechaActual = sdf1.format(GregorianCalendar.getInstance().getTime());
        String strFecha = dataModel.getFecha();


        try {
            // fecha must match yyyy-MM-dd. On a ParseException every color step is skipped, so a
            // recycled row keeps the color from its last binding.
            Date fechaAuditoria = sdf1.parse(strFecha);
            Date fechaHoy = sdf1.parse(fechaActual);

            // "After or equal" means "not before today": an audit dated today or later starts
            // green, and an earlier one starts red. State 3 then overrides with amber and state 4
            // with blue, whatever the date. For example, an audit from yesterday in state 3 is set
            // to red, then amber, and shows amber.
            if (fechaAuditoria.after(fechaHoy) || fechaAuditoria.equals(fechaHoy)) {
                viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.verde));
                if(dataModel.getIdestadoauditoria()==3)
                {
                    viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.amarillo));
                }
                if(dataModel.getIdestadoauditoria()==4)
                {
                    viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.azul));
                }
            } else {
                viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.rojo));
                if(dataModel.getIdestadoauditoria()==3)
                {
                    viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.amarillo));
                }
                if(dataModel.getIdestadoauditoria()==4)
                {
                    viewHolder.txtTipoAuditoria.setTextColor(getContext().getResources().getColor(R.color.azul));
                }
            }

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        if(dataModel.getTipoauditoria()!=null){
            viewHolder.txtTipoAuditoria.setText(dataModel.getTipoauditoria());
        }else{
            viewHolder.txtTipoAuditoria.setText("");
        }
        // Listener and tag are set again on each bind, because a recycled row must report its new
        // position and not the one it had before.
        viewHolder.ly_auditoria.setOnClickListener(this);
        viewHolder.ly_auditoria.setTag(position);
        return convertView;
    }
}
