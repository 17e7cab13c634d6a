/*
 * Shows a list of characteristic and value pairs in a ListView. The owner passes the list in
 * through setData before the view is built. onCreateView then copies each CaracteristicaData into
 * an EstacionesData, with the characteristic as the station text and the value as its items, so
 * that AdapterListDosItem can display it.
 */
package mx.nortalor.auditc.mx.blacklight.auditc.escanearItem;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mx.nortalor.auditc.R;
import mx.nortalor.auditc.mx.blacklight.auditc.adapterList.AdapterListDosItem;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.CaracteristicaData;
import mx.nortalor.auditc.mx.blacklight.auditc.dto.EstacionesData;

public class fragment_one extends Fragment {

    private ListView listDev;
    private List<CaracteristicaData> caracteristicaData;
    private AdapterListDosItem adapterListDosItem;

    /**
     * Only onCreateView reads this list, so it must be set before the view is created; data set
     * later is not shown until the view is built again.
     */
    public void setData (List<CaracteristicaData> caracteristicaData){
        this.caracteristicaData = caracteristicaData;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one, container, false);
        listDev =(ListView) view.findViewById(R.id.list_caracteristicas);
        List<EstacionesData> estacionesDataList = new ArrayList<>();
        // If setData was never called, the adapter gets an empty list and the screen shows no rows
        // instead of failing.
        if(caracteristicaData!=null){
            for(CaracteristicaData caracteristica : caracteristicaData){
                EstacionesData estacionesData = new EstacionesData();
                estacionesData.setEstacion(caracteristica.getCarcateristica());
                estacionesData.setItems(caracteristica.getValor());
                estacionesDataList.add(estacionesData);
            }
        }

        adapterListDosItem = new AdapterListDosItem(estacionesDataList, getContext());
        listDev.setAdapter(adapterListDosItem);
        return view;
    }
}
