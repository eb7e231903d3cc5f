/*
 * Shows CSolicitud requests in list_item_en_proceso rows: date/time with an optional company name,
 * origin, destination, plate, driver name, photo, rating and a state label. getView reuses
 * recycled rows and stores the current element in the shared item field before filling the views.
 * parseFechaHora turns the request's UTC timestamp text into a local "dd-MM-yyyy / HH:mm" string.
 * If any step of that fails, it returns the input unchanged.
 */
package com.renlano;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ItemAdapter_enproceso extends BaseAdapter {
    private Context context;
    private List<CSolicitud> items;
    /**
     * Holds the element of the row being bound. It is overwritten on every getView call.
     */
    private CSolicitud item;

    public ItemAdapter_enproceso(Context context, List<CSolicitud> items) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        if (rowView == null) {
            // Contenedor de Row completo
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_en_proceso, parent, false);

        }// fin Row Completo

        // Campos de texto del List item

        TextView textViewItemEnProcesoFechaHora = (TextView) rowView.findViewById(R.id.textViewItemEnProcesoFechaHora);
        TextView textViewItemEnProcesoOrigen = (TextView) rowView.findViewById(R.id.textViewItemEnProcesoOrigen);
        TextView textViewItemEnProcesoDestino = (TextView) rowView.findViewById(R.id.textViewItemEnProcesoDestino);
        TextView textViewEnProcesoPlaca = (TextView) rowView.findViewById(R.id.textViewEnProcesoPlaca);
        TextView textViewEnProcesoConductor = (TextView) rowView.findViewById(R.id.textViewEnProcesoConductor);
        ImageView imageViewEnProcesoDriverFoto = (ImageView) rowView.findViewById(R.id.imageViewEnProcesoDriverFoto);
        TextView textViewEnProcesoDriverRating = (TextView) rowView.findViewById(R.id.textViewEnProcesoDriverRating);
        TextView textViewEnProcesoEstado = (TextView) rowView.findViewById(R.id.textViewEnProcesoEstado);
        ProgressBar progressBarListEnProceso = (ProgressBar) rowView.findViewById(R.id.progressBarListEnProceso);
        // Hidden by default and shown only when the taxi has no foto, next to the default icon.
        progressBarListEnProceso.setVisibility(View.INVISIBLE);

        //Asignamos valores
        String stringFechaHora;
        item = items.get(position);
        stringFechaHora = parseFechaHora(item.fechahora);
        // A non-zero idempresa appends the empresa name after the date, separated by one space.
        if (item.idempresa != 0) {
            stringFechaHora = stringFechaHora.concat(" ").concat(item.empresa);
        }
        textViewItemEnProcesoFechaHora.setText(stringFechaHora);
        textViewItemEnProcesoOrigen.setText(item.dirorigen);
        textViewItemEnProcesoDestino.setText(item.dirdestino);
        textViewEnProcesoPlaca.setText(item.taxi.matriculataxi);
        textViewEnProcesoConductor.setText(item.taxi.nombreapellidosconductor);
        if (item.taxi.foto == null) {
            imageViewEnProcesoDriverFoto.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icono_54));
            progressBarListEnProceso.setVisibility(View.VISIBLE);
        } else {
            imageViewEnProcesoDriverFoto.setImageBitmap(item.taxi.foto);
        }

        textViewEnProcesoDriverRating.setText(item.taxi.calificacion + "(" + item.taxi.cantidadcalificacion + ")");
        // Only states 1, 2, 3 and 5 set the label. Any other idestado leaves the label's text and
        // colour as they already were.
        switch (item.idestado) {
            case 1:
            case 2:
                textViewEnProcesoEstado.setText("SOLICITADA");
                textViewEnProcesoEstado.setTextColor(context.getResources().getColor(R.color.colorBase6));
                break;
            case 3:
                textViewEnProcesoEstado.setText("ACEPTADA");
                textViewEnProcesoEstado.setTextColor(context.getResources().getColor(R.color.colorBase4));
                break;
            case 5:
                textViewEnProcesoEstado.setText("INICIADA");
                textViewEnProcesoEstado.setTextColor(context.getResources().getColor(R.color.colorBase4));
                break;
        }

        return rowView;
    }

    // Converts a UTC "yyyy-MM-ddTHH:mm:..." timestamp to local "dd-MM-yyyy / HH:mm"
    private String parseFechaHora(String fechahora) {
        // Starts as the input, so any exception below makes the method return the raw text. A null
        // fechahora throws at the first indexOf and comes back as null.
        String string = fechahora;
        int indi01, indi02, indiT, indiP;
        String fecha;
        String hora;
        try {
            // The positions of the two date dashes, the T and the first colon split the text. For
            // an input shaped Y-M-DTh:m:s, the pieces are rebuilt as D-M-Y and h:m, and the
            // seconds are dropped.
            indi01 = fechahora.indexOf('-');
            indi02 = fechahora.indexOf('-', indi01 + 1);
            indiT = fechahora.indexOf('T');
            indiP = fechahora.indexOf(':');
            fecha = fechahora.substring(indi02 + 1, indiT) + "-" + fechahora.substring(indi01 + 1, indi02) + "-" + fechahora.substring(0, indi01);
            // The minute ends at the second colon, so a time without seconds throws here and the
            // raw text is returned.
            hora = fechahora.substring(indiT + 1, indiP) + ":" + fechahora.substring(indiP + 1, fechahora.indexOf(':', indiP + 1));
            // One formatter both reads and writes. It parses the rebuilt text as UTC, then,
            // switched to the default zone, prints the same instant as local time. For example,
            // 15:30 in a UTC-5 zone becomes 10:30.
            SimpleDateFormat formatoEntrada = new SimpleDateFormat("dd-MM-yyyy / HH:mm", Locale.ENGLISH);
            formatoEntrada.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                // If parsing fails, date stays null, format then throws, and the outer catch
                // returns the raw text.
                date = formatoEntrada.parse(fecha + " / " + hora);
            } catch (Exception e) { }
            formatoEntrada.setTimeZone(TimeZone.getDefault());
            string = formatoEntrada.format(date);
        } catch (Exception e) {
        }
        return string;
    }
}
