/*
 * Supplies address suggestions for a RecyclerView as the user types, through the Filterable
 * contract. The Filter's performFiltering runs off the UI thread and calls getPredictions, which
 * queues a Volley GET to a geocoding endpoint. It then blocks until the response or error listener
 * sets predictionFinished. publishResults swaps the result list into mResultList on the UI thread
 * and refreshes. Each row binds one PlaceAutocomplete's address, and a tap wraps that item in a
 * CMyPlace for the registered ClickListener.
 */
package com.renlano;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends RecyclerView.Adapter<PlacesAutoCompleteAdapter.PredictionHolder> implements Filterable {

    private static final String TAG = "PlacesAutoAdapter";

    private ArrayList<PlaceAutocomplete> mResultList = new ArrayList<PlaceAutocomplete>();
    /**
     * Declared volatile because the Volley listeners set it and the filtering thread polls it. It
     * also acts as a gate: while one query is in flight, new constraints return empty results.
     */
    private volatile boolean predictionFinished = true;
    private RequestQueue requestQueue;
    private Context mContext;
    private CharacterStyle STYLE_BOLD;
    private CharacterStyle STYLE_NORMAL;

    private ClickListener clickListener;

    public interface ClickListener {
        void click(CMyPlace myPlace);
    }

    public PlacesAutoCompleteAdapter(Context context) {
        mContext = context;
        STYLE_BOLD = new StyleSpan(Typeface.BOLD);
        STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint, or a query still running, yields empty FilterResults, which
                // publishResults ignores, so the current list stays on screen.
                if (constraint != null && predictionFinished) {
                    // Query the autocomplete API for the (constraint) search string. The list
                    // shown is replaced only in publishResults, on the UI thread.
                    ArrayList<PlaceAutocomplete> resultList = getPredictions(constraint);
                    if (resultList != null) {
                        // An empty answer becomes a single "No hay sugerencias" row with id "0"
                        // and coordinates 0,0, so the user sees a message instead of the previous
                        // results.
                        if (resultList.size() != 0) {
                            filterResults.values = resultList;
                            filterResults.count = resultList.size();
                        } else {
                            resultList = new ArrayList<>();
                            resultList.add((new PlaceAutocomplete("0","","No hay sugerencias",
                                    new double[]{0d,0d})));
                            filterResults.values = resultList;
                            filterResults.count = resultList.size();
                        }
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the list. A count of 0, from a blocked or null
                // constraint, keeps what was shown.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                }
            }
        };

        return filter;

    }

    // Runs the request synchronously: waits until the response or error listener sets predictionFinished
    private ArrayList<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        // Cleared before sending. The wait loop below polls it.
        predictionFinished = false;
        final ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
        JSONObject response = new JSONObject();
        // The search is biased with the stored request coordinates, ",Ecuador" is appended to the
        // encoded text, and limit=15 is passed.
        double latitud = MainActivity.serviceReference.mLatitudSolicitud;
        double longitud = MainActivity.serviceReference.mLongitudSolicitud;
        String url = "https://geocoder.example/api/?q=" + Uri.encode(constraint.toString()) + ",Ecuador" + "&limit=15"+ "&lat=" + String.valueOf(latitud) +  "&lon=" + String.valueOf(longitud);
        // The listener fills resultList, the same list getPredictions returns once the wait ends.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, response,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        //Excepcion empty mfeatures
                        JSONArray mfeatures = new JSONArray();
                        // A response without a features array leaves mfeatures empty, so nothing
                        // is added and the no-suggestions row follows.
                        try {
                            mfeatures = response.getJSONArray("features");
                        } catch (Exception e) { }
                        for (int i = 0; i < mfeatures.length(); i++) {
                            JSONObject feature = null;
                            try {
                                feature = mfeatures.getJSONObject(i);
                            } catch (Exception e) {
                            }
                            if (feature != null) {
                                JSONObject properties = null;
                                JSONObject geometry = null;
                                try {
                                    properties = feature.getJSONObject("properties");
                                } catch (Exception e) {
                                }
                                try {
                                    geometry = feature.getJSONObject("geometry");
                                } catch (Exception e) {
                                }
                                // Each value has its own try, so a missing key keeps its default:
                                // id 0, empty strings and coordinates 0,0. A feature without
                                // properties still adds a row.
                                long oid = 0;
                                String name = "";
                                String street = "";
                                String city = "";
                                double[] coordinates = new double[]{0d, 0d};
                                try {
                                    oid = properties.getLong("osm_id");
                                } catch (Exception e) {
                                }
                                try {
                                    name = properties.getString("name");
                                } catch (Exception e) {
                                }
                                try {
                                    street = properties.getString("street");
                                } catch (Exception e) {
                                }
                                try {
                                    city = properties.getString("city");
                                } catch (Exception e) {
                                }
                                try {
                                    JSONArray array = geometry.getJSONArray("coordinates");
                                    coordinates[0] = array.getDouble(0);
                                    coordinates[1] = array.getDouble(1);
                                } catch (Exception e) {
                                }
                                // The row text joins name, street and city with single spaces, so
                                // missing parts leave extra spaces. A name alone, "Park", gives
                                // "Park" followed by two spaces.
                                String s = name.concat(" ").concat(street).concat(" ").concat(city);
                                // osm_id becomes placeId. area is always empty here, so toString
                                // returns "" and rows display address instead.
                                resultList.add((new PlaceAutocomplete(String.valueOf(oid), "", s, coordinates)));

                            }
                        }//Fin For de features

                        // Set only after every feature is added, so the waiting thread reads a
                        // complete list.
                        predictionFinished = true;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // An error ends the wait with resultList empty, which then shows as the
                // no-suggestions row.
                predictionFinished = true;
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                // Sends MainActivity.serviceReference.token as a Bearer credential, read each time
                // Volley builds the headers.
                headers.put("Authorization", "Bearer ".concat(MainActivity.serviceReference.token));
                return headers;
            }

        };
        addToRequestQueue(jsObjRequest, "getPredictions");

        // Polls every 100 ms until one of the two listeners sets the flag, holding the filtering
        // thread for as long as the request takes.
        while (!predictionFinished) {
            try {
                Thread.currentThread().sleep(100);
            } catch (Exception e) {
            }
        }
        return resultList;
    }

    public void addToRequestQueue(Request request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Created lazily on first use and then kept, so every query from this adapter goes through one
     * queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this.mContext);
        }
        return requestQueue;
    }


    @Override
    public PredictionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = layoutInflater.inflate(R.layout.list_item_dir_frecuente, parent, false);

        return new PredictionHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final PredictionHolder holder, int position) {
        try {
            holder.address.setText(mResultList.get(position).address.toString());
        } catch (Exception e) {
        }

    }

    @Override
    public int getItemCount() {
        return mResultList.size();
    }

    public class PredictionHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView address;
        private LinearLayout mRow;

        PredictionHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.textViewFreqAddr);
            mRow = (LinearLayout) itemView.findViewById(R.id.place_item_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be -1 during layout changes, and clickListener may not be set
            // yet. Either case throws inside the try, and the tap is dropped.
            if (mResultList.size() > 0) {
                try {
                    PlaceAutocomplete item = mResultList.get(getAdapterPosition());
                    // The listener sits on itemView, so the id checked is the root view's. It
                    // matches only if place_item_view is that root.
                    switch (view.getId()) {
                        case R.id.place_item_view:
                            CMyPlace myPlace = new CMyPlace(item);
                            clickListener.click(myPlace);
                            break;

                    }

                } catch (Exception e) {
                }
            }
        }
    }

    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    public class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence area;
        public CharSequence address;
        public LatLng latlng;

        PlaceAutocomplete(CharSequence placeId, CharSequence area, CharSequence fullText, double[] coordinates) {
            this.placeId = placeId;
            this.area = area;
            this.address = fullText;
            // The coordinates arrive as [longitude, latitude], hence the swap: {10.0, 20.0} gives
            // LatLng(20.0, 10.0).
            this.latlng = new LatLng(coordinates[1], coordinates[0]);
        }

        @Override
        public String toString() {
            return area.toString();
        }
    }

}
