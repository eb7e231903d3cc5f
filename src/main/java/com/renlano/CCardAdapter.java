/*
 * Shows a list of card entries, each holding a CCard and a favourite flag, as rows inflated from
 * list_item_card. onBindViewHolder fills a recycled ViewHolder with the masked number, holder
 * name, brand icon, status notice and favourite mark. It also wires the row tap to the selection
 * listener and the delete icon to the delete listener. The adapter keeps the caller's own list
 * object, so changes to that list appear once the caller notifies the adapter.
 */
package com.renlano;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CCardAdapter extends RecyclerView.Adapter<CCardAdapter.ViewHolder> {

    /**
     * The list passed in by the caller; getItemCount and every bind read it directly.
     */
    private ArrayList<myCard> cards;
    private final OnCardSelectedListener listener;
    private final OnCardDeletedClickListener deleteListener;

    public CCardAdapter(ArrayList<myCard> cards, OnCardSelectedListener listener, OnCardDeletedClickListener deleteListener) {
        this.cards = cards;
        this.deleteListener = deleteListener;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Only the exact string "true" counts as an active card; any other value shows the error
        // notice. Each mark is set both ways, as a recycled row may carry another card's.
        if(!cards.get(position).card.getStatus().equals("true"))
        {
            holder.tvCardNoty.setVisibility(View.VISIBLE);
        }
        else
            holder.tvCardNoty.setVisibility(View.GONE);

        // Only the stored last digits are shown after a fixed mask, so "1234" shows as "XXXX XXXX
        // XXXX 1234".
        holder.tvCardNumber.setText("XXXX XXXX XXXX " + cards.get(position).card.getLast4());
        holder.tvCardHoldersName.setText(cards.get(position).card.getHolderName());

        int r = cards.get(position).card.getDrawableBrand();
        // -1 marks an unknown brand, which shows no brand image.
        if(r != -1){
            holder.ivBrandCard.setImageResource(r);
        }
        else
            holder.ivBrandCard.setImageDrawable(null);


        // Both handlers look up the entry by the position captured when the row was bound, and
        // pass its CCard, not the wrapping entry, to the callback.
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(cards.get(position).card);
            }
        });

        holder.ivDeleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteListener.onItemClick(cards.get(position).card);
            }
        });

        // INVISIBLE rather than GONE keeps the mark's space, so rows line up whether or not the
        // card is a favourite.
        if(cards.get(position).favorita)
        {
            holder.ivFavorita.setVisibility(View.VISIBLE);
        }
        else
            holder.ivFavorita.setVisibility(View.INVISIBLE);

    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * Looks up each child view once when the row is created, so binding only has to set values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView tvCardHoldersName, tvCardNumber, tvCardNoty;
        public ImageView ivBrandCard, ivDeleteCard, ivFavorita;
        public View view;

        public ViewHolder(View v) {
            super(v);
            this.tvCardNoty = v.findViewById(R.id.textViewCardError);
            this.tvCardNumber = v.findViewById(R.id.textViewCardNumber);
            this.tvCardHoldersName = v.findViewById(R.id.textViewCardHoldersName);
            this.ivBrandCard = v.findViewById(R.id.imageViewBrandCard);
            this.ivDeleteCard = v.findViewById(R.id.imageViewDeleteCard);
            this.ivFavorita = v.findViewById(R.id.imageViewMarkFavorita);
            this.view = v;
        }
    }

    public interface OnCardSelectedListener {
        void onItemClick(CCard card);
    }

    /**
     * Has the same signature as the selection callback but is a separate type, so the row tap and
     * the delete tap are handled by two distinct callback objects.
     */
    public interface OnCardDeletedClickListener {
        void onItemClick(CCard card);
    }

}
