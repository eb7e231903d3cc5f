/*
 * Lists CTelefono entries, each either a section header or a phone row, using one
 * list_item_telefono layout for both. getView first hides the header block and the phone block,
 * then shows only the one the element's header flag selects, so recycled rows switch kind
 * correctly. Phone rows split telefono2 into three text pieces, pick an operator logo, and may
 * show a tappable icon that opens a link built from the number. The bottom delimiter is hidden
 * only at the last position.
 */
package com.renlano;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ItemAdapter_telefonos extends BaseAdapter {
    private Context context;
    private List<CTelefono> items;
    private CTelefono item;

    public ItemAdapter_telefonos(Context context, List<CTelefono> items) {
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
        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.list_item_telefono, parent, false);

        }// fin Row Completo


        final Animation scaleAnimation = AnimationUtils.loadAnimation(context, R.anim.click_but_anim);
        View layoutSeccion = rowView.findViewById(R.id.layoutSeccion);
        layoutSeccion.setVisibility(View.GONE);
        TextView textViewSeccion = (TextView) rowView.findViewById(R.id.textViewSeccion);

        View layoutTelefonoData = rowView.findViewById(R.id.layoutTelefonoData);
        layoutTelefonoData.setVisibility(View.GONE);
        View layoutBottomDelimiter = rowView.findViewById(R.id.layoutBottomDelimiter);
        TextView textViewNumTelefono1 = (TextView) rowView.findViewById(R.id.textViewNumTelefono1);
        TextView textViewNumTelefono2 = (TextView) rowView.findViewById(R.id.textViewNumTelefono2);
        TextView textViewNumTelefono3 = (TextView) rowView.findViewById(R.id.textViewNumTelefono3);
        ImageView imageViewLogoOperadora = (ImageView) rowView.findViewById(R.id.imageViewLogoOperadora);
        final ImageView ivLogoWhatsap = (ImageView) rowView.findViewById(R.id.imageViewLogoWassap);
        // Hidden by default and shown below only for non-header entries whose whatsapp flag is
        // true.
        ivLogoWhatsap.setVisibility(View.INVISIBLE);
        // The listener reads items at the captured position when tapped, so it uses the number of
        // the row currently bound. FLAG_ACTIVITY_NEW_TASK lets startActivity run from a
        // non-Activity context, and any failure, such as no app handling the link, is swallowed.
        ivLogoWhatsap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ivLogoWhatsap.startAnimation(scaleAnimation);
                try {
                    String url = "https://api.whatsapp.com/send?phone=+593 " + items.get(position).telefono2;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                } catch (Exception e) {

                }
            }
        });
        item = items.get(position);
        if (!item.header) {
            // telefono2 needs at least 6 characters. It is shown as 3 + 3 + the rest, so
            // "abcdefghij" becomes "abc", "def" and "ghij".
            textViewNumTelefono1.setText(item.telefono2.substring(0, 3));
            textViewNumTelefono2.setText(item.telefono2.substring(3, 6));
            textViewNumTelefono3.setText(item.telefono2.substring(6, item.telefono2.length()));

            imageViewLogoOperadora.setVisibility(View.VISIBLE);
            // Three fixed operadora strings select a logo. Any other value, including a different
            // letter case, hides the logo. operadora must not be null.
            if (item.operadora.equals("CLARO")) {
                imageViewLogoOperadora.setImageResource(R.drawable.icono_48);
            } else if (item.operadora.equals("MOVISTAR")) {
                imageViewLogoOperadora.setImageResource(R.drawable.icono_50);
            } else if (item.operadora.equals("CNT")) {
                imageViewLogoOperadora.setImageResource(R.drawable.icono_51);
            } else {
                imageViewLogoOperadora.setVisibility(View.INVISIBLE);
            }
            if (item.whatsapp) {
                ivLogoWhatsap.setVisibility(View.VISIBLE);
            }
            layoutTelefonoData.setVisibility(View.VISIBLE);
        } else {
            textViewSeccion.setText(item.seccion);
            layoutSeccion.setVisibility(View.VISIBLE);
        }


        // Only the last position hides the delimiter. All others set it visible again, which
        // restores it on recycled rows.
        if (position == items.size() - 1) {
            layoutBottomDelimiter.setVisibility(View.INVISIBLE);
        } else {
            layoutBottomDelimiter.setVisibility(View.VISIBLE);
        }

        return rowView;
    }
}
