/*
 * Shows a tag's movement history in a fragment. The host hands in the list through setDatalist
 * before the view is built. onCreateView then binds the list to an adapterListescanearproduccion
 * and hides the flow label when the first movement has no flow error.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.escanearItem;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.adapterListescanearproduccion;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.ListMovimientotag;

public class TwoFragment extends android.support.v4.app.Fragment {

    private ListView listDev;
    private List<ListMovimientotag> listMovimientoTagL;
    private adapterListescanearproduccion adapterListescanearproduccion;
    private TextView lb_flujo, textestaciones;

    /**
     * Stores the caller's list by reference. It must be called before onCreateView; a fragment
     * created without this call shows an empty list.
     */
    public void setDatalist(List<ListMovimientotag> listMovimientoTagL){
        this.listMovimientoTagL = listMovimientoTagL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_two, container, false);
        listDev = (ListView) rootView.findViewById(R.id.list_flujo);
        lb_flujo = (TextView) rootView.findViewById(R.id.lb_flujo);
        // A null or empty list leaves the list view without an adapter and the label as the layout
        // sets it.
        if (listMovimientoTagL!=null && !listMovimientoTagL.isEmpty()) {
            // Only the first movement decides the label. A null flow error hides it, and otherwise
            // it keeps its layout visibility.
            if (listMovimientoTagL.get(0).getErrorFlujo()==null) {
                lb_flujo.setVisibility(View.INVISIBLE);
            }
            adapterListescanearproduccion = new adapterListescanearproduccion(listMovimientoTagL,this.getContext());
            listDev.setAdapter(adapterListescanearproduccion);
        }
        return rootView;
    }
}
