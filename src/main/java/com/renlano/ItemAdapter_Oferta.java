/*
 * Binds a list of COfertasConductores offers to list_item_oferta rows, one row per element, with
 * the position as the row id. getView reuses a recycled row when one is given, then fills in the
 * photo, rating, vehicle, driver name, time/distance badge and price, and wires an accept button.
 * The button works on the shared MainActivity.serviceReference state. It marks nuevaSolicitud as
 * accepted with the chosen offer's taxi, price and arrival time, then sends an "aceptaroferta"
 * pack through its client.
 */
package com.renlano;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ItemAdapter_Oferta extends BaseAdapter {
    private Context context;
    private List<COfertasConductores> items;

    public ItemAdapter_Oferta(Context context, List<COfertasConductores> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list passes no recycled view. Every field below is set
        // again on each call, so a reused row shows none of its former position's values.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_oferta, parent, false);

        } // Fin Creacion Item
        ImageView imageViewDriverFoto = (ImageView) convertView.findViewById(R.id.imageViewDriverFoto);
        TextView textViewDriverRating = (TextView) convertView.findViewById(R.id.textViewDriverRating);
        TextView textViewAdapterVehiculo = (TextView) convertView.findViewById(R.id.textViewAdapterVehiculo);
        TextView textViewAdapterNombre = (TextView) convertView.findViewById(R.id.textViewAdapterNombre);
        TextView textViewAdapterTiempoDistancia = (TextView) convertView.findViewById(R.id.textViewAdapterTiempoDistancia);
        TextView textViewAdapterValor = (TextView) convertView.findViewById(R.id.textViewAdapterValor);
        Button buttonAdapterAceptar = (Button) convertView.findViewById(R.id.buttonAdapterAceptar);
        // A new listener replaces the recycled row's listener on every bind, so the captured
        // position is the row now shown. It indexes
        // MainActivity.serviceReference.ofertasConductores rather than this adapter's items, so
        // both lists must keep the same order.
        buttonAdapterAceptar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject oJson = new JSONObject();
                // Each put has its own try, so if idsolicitud or the taxi id cannot be read, only
                // that key is left out of the JSON and the acceptance still goes ahead.
                try {
                    oJson.put("idsolicitud", MainActivity.serviceReference.nuevaSolicitud.idsolicitud);
                } catch (Exception e) {
                }
                try {
                    oJson.put("idtaxi", MainActivity.serviceReference.ofertasConductores.get(position).taxi.idtaxi);
                } catch (Exception e) {
                }
                // The local request is updated before the pack is sent. Code 3 with "Aceptada" is
                // the same state the in-process list labels ACEPTADA.
                MainActivity.serviceReference.nuevaSolicitud.idestado = 3;
                MainActivity.serviceReference.nuevaSolicitud.estadosolicitud = "Aceptada";
                MainActivity.serviceReference.nuevaSolicitud.taxi = MainActivity.serviceReference.ofertasConductores.get(position).taxi;
                MainActivity.serviceReference.nuevaSolicitud.importe = MainActivity.serviceReference.ofertasConductores.get(position).valoroferta;
                MainActivity.serviceReference.nuevaSolicitud.tiempotaxiorigen = MainActivity.serviceReference.ofertasConductores.get(position).tiempollegada;
                MainActivity.serviceReference.client.sendPack("aceptaroferta", oJson);
            }
        });
        final ProgressBar progressBarListOferta = (ProgressBar) convertView.findViewById(R.id.progressBarListOferta);
        // Hidden by default and shown only when the taxi has no foto yet, alongside the default
        // icon.
        progressBarListOferta.setVisibility(View.INVISIBLE);
        //Asignamos valores
        COfertasConductores item = items.get(position);

        if (item.taxi.foto == null) {
            imageViewDriverFoto.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_54));
            progressBarListOferta.setVisibility(View.VISIBLE);
        } else {
            imageViewDriverFoto.setImageBitmap(item.taxi.foto);
        }
        textViewDriverRating.setText(item.taxi.calificacion + "(" + item.taxi.cantidadcalificacion + ")");
        textViewAdapterVehiculo.setText(item.taxi.marcataxi);
        textViewAdapterNombre.setText(item.taxi.nombreapellidosconductor);
        // The badge colour comes from distaciaconductor_double: up to 1 gives green, above 1 up to
        // 2 gives orange, and anything larger gives red. For example, 1.5 gives orange and 2.01
        // gives red.
        if (item.distaciaconductor_double <= 1) {
            textViewAdapterTiempoDistancia.setBackgroundResource(R.drawable.background_time_distance_green);
        } else if (item.distaciaconductor_double > 1 && item.distaciaconductor_double <= 2) {
            textViewAdapterTiempoDistancia.setBackgroundResource(R.drawable.background_time_distance_orange);
        } else {
            textViewAdapterTiempoDistancia.setBackgroundResource(R.drawable.background_time_distance_red);
        }
        // The int cast drops any fraction of tiempollegada, so 7.9 would show as "7min".
        textViewAdapterTiempoDistancia.setText((int) item.tiempollegada + "min - " + item.distanciaconductor + " Km");
        // Show decimals.
        String valorText = String.format(Locale.US, "$%.2f", item.valoroferta);
        // The Locale.US format fixes a point as the decimal separator and two places, so 3.5 shows
        // as "$3.50" whatever the device locale.
        textViewAdapterValor.setText(valorText);

        return convertView;
    }

}
