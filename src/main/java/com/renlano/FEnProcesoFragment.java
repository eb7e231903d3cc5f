/*
 * Shows the service's in-process requests in a list that slides in from the left. Its rows and its
 * back and close buttons report to the main screen through
 * MainActivity.serviceReference.sendToMain, and a tapped row sends its position as text. Once the
 * view exists, the fragment records itself in RenlaNoService.actualfragment and starts a
 * background thread. Every half second that thread scans the adapter's items and, for each visible
 * row whose taxi download state is 2, posts that taxi's bitmap into the row and hides its progress
 * bar. The thread stops only when onDestroy sets the shared interrupt flag.
 */
package com.renlano;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

public class FEnProcesoFragment extends Fragment {
    View rootView, layoutCerrarEnProceso, layoutBackEnProceso;
    ListView listViewSolicitudesEnProceso;
    ItemAdapter_enproceso itemAdapterEnProceso;

    Animation showfromleft;
    /**
     * Volatile so the polling thread sees the write made by onDestroy on the main thread; without
     * it the loop could keep running after the fragment is destroyed.
     */
    volatile boolean interrupt=false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_en_proceso, container, false);

        showfromleft = AnimationUtils.loadAnimation(getContext(), R.anim.showfromleft);
        // The adapter is built over the service's enProceso collection, and the polling loop reads
        // the same items back through the list.
        itemAdapterEnProceso = new ItemAdapter_enproceso(getContext(), MainActivity.serviceReference.enProceso);
        layoutBackEnProceso = rootView.findViewById(R.id.layoutBackEnproceso);
        layoutBackEnProceso.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
                MainActivity.serviceReference.sendToMain("gohome",null,null);
            }
        });
        layoutCerrarEnProceso = rootView.findViewById(R.id.layoutCerrarEnProceso);
        layoutCerrarEnProceso.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v){
             MainActivity.serviceReference.sendToMain("gohome",null,null);
            }
        });

        listViewSolicitudesEnProceso=(ListView)rootView.findViewById(R.id.listViewSolicitudesEnProceso);
        listViewSolicitudesEnProceso.setVisibility(View.INVISIBLE);
        listViewSolicitudesEnProceso.setAdapter(itemAdapterEnProceso);
        listViewSolicitudesEnProceso.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                MainActivity.serviceReference.sendToMain("muestraenproceso", String.valueOf(position),null);



            }
        });
        listViewSolicitudesEnProceso.setVisibility(View.VISIBLE);
        // The list is made visible just before this so its rows slide in from the left.
        listViewSolicitudesEnProceso.startAnimation(showfromleft);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The value 1 is what the service's shared actualfragment field holds while this screen is
        // shown.
        RenlaNoService.actualfragment=1;
        loopDwlFoto();
    }

    public void onDestroy(){

        // The flag is checked only at the top of each pass, so the thread may finish one more
        // sleep and scan after this.
        interrupt=true;
        super.onDestroy();


    }


    // Polls the list and shows each driver photo once its download has finished
    private void loopDwlFoto(){
        Thread loop = new Thread(new Runnable(){
            public void run() {
                while (true) {
                    if (interrupt) {
                        break;
                    }
                    try {
                        // The sleep sets the polling rate. An interrupted sleep is ignored and the
                        // scan runs anyway.
                        Thread.sleep(500);
                    } catch (Exception e) {
                    }
                    // The count is read again on every pass, so items added or removed are picked
                    // up. With no items the pass does nothing.
                    int cont = listViewSolicitudesEnProceso.getAdapter().getCount();
                    if (cont > 0) {
                        for (int i = 0; i < cont; i++) {
                            final CSolicitud solicitud = (CSolicitud) listViewSolicitudesEnProceso.getItemAtPosition(i);
                            // The bitmap is set again on every pass for as long as the state stays
                            // 2 and the row is visible.
                            if (solicitud.taxi.dwloadState == 2) {
                                // Child views cover only the visible rows, counted from the first.
                                View v = listViewSolicitudesEnProceso.getChildAt(i - listViewSolicitudesEnProceso.getFirstVisiblePosition());
                                // The child is null when the row is scrolled off screen. For
                                // example, with first visible position 5 and i=2 the index is -3,
                                // so that row waits for a later pass.
                                if (v != null) {
                                    final ProgressBar pb = v.findViewById(R.id.progressBarListEnProceso);

                                    final ImageView iv = v.findViewById(R.id.imageViewEnProcesoDriverFoto);
                                    // View changes must run on the UI thread, so both updates are
                                    // posted through the image view.
                                    iv.post(new Runnable() {
                                        public void run() {
                                            iv.setImageBitmap(solicitud.taxi.foto);
                                            pb.setVisibility(View.INVISIBLE);
                                        }
                                    });

                                }
                            }
                        }
                    }
                }
            }
        });
        loop.start();
    }
}
