/*
 * Shows CHistorialInfo past requests in list_item_historial rows: date text, origin, destination,
 * amount, a state label and an optional detail panel. getView reuses recycled rows and hides the
 * detail panel each time, showing it again only when detalleoferta has text. The state label and
 * the amount colour are set in every branch, so nothing carries over from a previous element.
 */
package com.renlano;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ItemAdapter_historial extends BaseAdapter {
    private Context context;
    private List<CHistorialInfo> items;
    private CHistorialInfo item;


    public ItemAdapter_historial(Context context, List<CHistorialInfo> items) {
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
            rowView = inflater.inflate(R.layout.list_item_historial, parent, false);

        }// fin Row Completo

        // Campos de texto del List item
        TextView textViewItemHistorialFechaHora = (TextView) rowView.findViewById(R.id.textViewItemHistorialFechaHora);
        TextView textViewItemHistorialOrigen = (TextView) rowView.findViewById(R.id.textViewItemHistorialOrigen);
        TextView textViewItemHistorialDestino = (TextView) rowView.findViewById(R.id.textViewItemHistorialDestino);
        TextView textViewItemHistorialImporte = (TextView) rowView.findViewById(R.id.textViewItemHistorialImporte);
        View layoutItemHistorialInfo = rowView.findViewById(R.id.layoutItemHistorialInfo);
        // Hidden before binding so a recycled row never keeps the previous element's detail. The
        // detalleoferta check below shows it again.
        layoutItemHistorialInfo.setVisibility(View.GONE);
        TextView textViewItemHistorialInfo = (TextView) rowView.findViewById(R.id.textViewItemHistorialInfo);
        TextView textViewItemHistorialEstado = (TextView) rowView.findViewById(R.id.textViewItemHistorialEstado);
        //Asignamos valores
        item = items.get(position);
        textViewItemHistorialFechaHora.setText((item.fechahora));
        textViewItemHistorialOrigen.setText(item.dirorigen);
        textViewItemHistorialDestino.setText(item.dirdestino);
        // State 7 shows Completada. States 4, 6 and 8 all show Cancelada in colorBase6. Any other
        // idestado falls to En Proceso in colorBase14.
        switch (item.idestado) {
            case 7:
                textViewItemHistorialEstado.setText("Completada");
                textViewItemHistorialEstado.setTextColor(context.getResources().getColor(R.color.colorBase4));
                break;
            case 4:
            case 6:
                textViewItemHistorialEstado.setText("Cancelada");
                textViewItemHistorialEstado.setTextColor(context.getResources().getColor(R.color.colorBase6));
                break;
            case 8:
                textViewItemHistorialEstado.setText("Cancelada");
                textViewItemHistorialEstado.setTextColor(context.getResources().getColor(R.color.colorBase6));
                break;
            default:
                textViewItemHistorialEstado.setText("En Proceso");
                textViewItemHistorialEstado.setTextColor(context.getResources().getColor(R.color.colorBase14));
                break;
        }
        // This format uses the default locale, so the separator may be a comma, unlike the
        // Locale.US price in the offers list. Under a point locale, 12.5 shows as "$ 12.50".
        String importeText = String.format("$ %.2f", item.importe);
        // The only case coloured colorBase6 is tarjeta true with pagado false.
        if (item.tarjeta && !item.pagado) {
            textViewItemHistorialImporte.setTextColor(context.getResources().getColor(R.color.colorBase6));
        } else {
            // A recycled row takes the plain text colour back.
            textViewItemHistorialImporte.setTextColor(textViewItemHistorialFechaHora.getTextColors());
        }
        textViewItemHistorialImporte.setText(importeText);
        // detalleoferta must not be null, since equals is called on it directly. An empty string
        // leaves the panel hidden.
        if (!item.detalleoferta.equals("")) {
            textViewItemHistorialInfo.setText(item.detalleoferta);
            layoutItemHistorialInfo.setVisibility(View.VISIBLE);
        }

        return rowView;
    }
}
