/*
 * Shows the user's saved payment cards and an embedded web page for adding one, sliding between a
 * list panel and an add panel with chained animations. Once the view exists it fetches the card
 * list with the bearer token copied from the service reference, builds one myCard per returned
 * entry, and flags the favourite by comparing last four digits with the value kept in shared
 * preferences. Taps are passed to the main activity as named messages ("makepayment",
 * "newcardfavorita", "confirmdeletecard") through sendToMain. The public updateFavorita and
 * deleteCard act on the tempfavotita and idtodelete values those taps leave behind. Both requests
 * go through one lazily created Volley queue that is stopped in onDestroy.
 */
package com.renlano;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FListCardFragment extends Fragment {

    private View rootView;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RequestQueue requestQueue;

    /**
     * Copied once in onCreateView. The add-card page URL and both request headers use this copy,
     * so a token change on the service is not picked up until the view is created again.
     */
    private String token = "";
    /**
     * Base URL of the card endpoint. The GET lists cards on it, and the DELETE appends "/" plus
     * the card id.
     */
    private String AutHost = "";

    /**
     * Filled by the delete tap on a card. deleteCard builds its URL from idtodelete and clears
     * tktodelete once the request is queued.
     */
    private String tktodelete = "";
    private String idtodelete = "";
    /**
     * Last four digits of the favourite card as read from preferences, or null when nothing was
     * ever saved. tempfavotita holds the tapped candidate until updateFavorita copies it over.
     */
    private String favorita = "";
    private String tempfavotita = "";

    private ImageView btAddCard;
    private Button btAddFirstCard;
    private TextView tvSubtitle;
    View lyAddNewCardTop;
    private View lyListTop;
    private View lyListExistingCards;
    private View lyListNoCards;
    private View lySalirAddCard;
    private View lySalirListCard;
    View lyAddNewCardBack;
    private View lyBackListCard;
    /**
     * Rebuilt on every successful GET and read by setListCardAdapter. updateFavorita therefore
     * needs at least one response to have arrived, or the list is still null.
     */
    ArrayList<myCard> listCard;
    Context mContext;
    CoordinatorLayout coordinatorLayout;
    WebView webViewAddCard;

    Animation showListCard;
    Animation hideListCard;
    Animation showAddCard;
    Animation hideAddCard;
    Animation click;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The width in pixels picks the layout. A 480-wide screen gets fragment_list_cards_ldpi
        // and a 1080-wide one gets fragment_list_cards, so both layouts must carry every id looked
        // up below.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        if(width<720)
            rootView = inflater.inflate(R.layout.fragment_list_cards_ldpi, container, false);
        else
            rootView = inflater.inflate(R.layout.fragment_list_cards, container, false);

        mContext = getContext();
        // mContext has to be set before this call, because readFavorita opens the preferences
        // through it.
        favorita = readFavorita();

        coordinatorLayout = rootView.findViewById(R.id.listCardCoordinator);
        AutHost = "https://pay-".concat("service.example").concat("/card");
        token = MainActivity.serviceReference.token;

        showListCard = AnimationUtils.loadAnimation(mContext, R.anim.showfromleft);
        hideListCard = AnimationUtils.loadAnimation(mContext, R.anim.hidetoleft);
        // Leaving the list: once the slide-out ends, the panel is hidden and the main activity is
        // told to go home. Every path that plays hideListCard ends the screen this way.
        hideListCard.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0){
                lyListTop.setVisibility(View.INVISIBLE);
                MainActivity.serviceReference.sendToMain("gohome",null,null);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {}
        });

        // Uses the same slide-in resource as showListCard but has its own listener. When the add
        // panel has slid in, the list underneath is hidden.
        showAddCard = AnimationUtils.loadAnimation(mContext, R.anim.showfromleft);
        showAddCard.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0){
                lyListTop.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {}
        });
        hideAddCard = AnimationUtils.loadAnimation(mContext, R.anim.hidetoleft);
        // When the add panel has slid out it is made invisible. Each exit path makes the list
        // visible before starting this animation, so the list is already in place underneath.
        hideAddCard.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0){
                lyAddNewCardTop.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {}
        });

        click = AnimationUtils.loadAnimation(mContext, R.anim.click_but_anim);
        // The add button's press animation is chained: only when it finishes does the add panel
        // become visible and slide in.
        click.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0){
                lyAddNewCardTop.setVisibility(View.VISIBLE);
                lyAddNewCardTop.startAnimation(showAddCard);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationStart(Animation arg0) {}
        });

        // Every panel starts invisible. getCards decides whether the empty state or the card list
        // and subtitle are revealed once the response arrives.
        lyListTop = rootView.findViewById(R.id.layoutListCardTop);
        lyListTop.setVisibility(View.INVISIBLE);

        lyAddNewCardTop = rootView.findViewById(R.id.layoutAddCardTopPayPhone);
        lyAddNewCardTop.setVisibility(View.INVISIBLE);

        lyListExistingCards = rootView.findViewById(R.id.layoutListExistingCards);
        lyListExistingCards.setVisibility(View.INVISIBLE);

        lyListNoCards = rootView.findViewById(R.id.layoutNoCard);
        lyListNoCards.setVisibility(View.INVISIBLE);

        tvSubtitle = rootView.findViewById(R.id.textViewListCardSubTitle);
        tvSubtitle.setVisibility(View.INVISIBLE);

        lySalirListCard = rootView.findViewById(R.id.layoutListCardSalir);
        // The exit and back controls of the list header take the same path: slide out, then go
        // home.
        lySalirListCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyListTop.startAnimation(hideListCard);
            }
        });

        lySalirAddCard = rootView.findViewById(R.id.layoutAddCardSalir);
        // Leaving the add panel returns to the list rather than home. The list is shown first,
        // then the add panel slides off over it.
        lySalirAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyListTop.setVisibility(View.VISIBLE);
                lyAddNewCardTop.startAnimation(hideAddCard);
            }
        });

        lyBackListCard = rootView.findViewById(R.id.layoutBackListCard);
        lyBackListCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyListTop.startAnimation(hideListCard);
            }
        });

        lyAddNewCardBack = rootView.findViewById(R.id.layoutBackAddCard);
        lyAddNewCardBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyListTop.setVisibility(View.VISIBLE);
                lyAddNewCardTop.startAnimation(hideAddCard);
            }
        });

        btAddCard = rootView.findViewById(R.id.buttonAddCard);
        // Goes through the click animation, whose end listener opens the add panel.
        btAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btAddCard.startAnimation(click);
            }
        });

        btAddFirstCard = rootView.findViewById(R.id.buttonAddFirstCard);
        // The empty-state button skips the press animation and opens the add panel at once.
        btAddFirstCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyAddNewCardTop.setVisibility(View.VISIBLE);
                lyAddNewCardTop.startAnimation(showAddCard);
            }
        });

        mRecyclerView = rootView.findViewById(R.id.my_recycler_view);
        // The RecyclerView keeps its own size as items change. setListCardAdapter replaces the
        // whole adapter instead of updating it.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(mContext);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The add-card page starts loading now, behind the invisible add panel, so it is already
        // there when the panel opens.
        init_add_card();
        return rootView;
    }

    /**
     * Sets a plain WebViewClient so that page navigation stays inside this WebView instead of
     * opening a browser, and turns JavaScript on for the page. The token is appended to the query
     * string as it is.
     */
    private void init_add_card() {
        webViewAddCard = rootView.findViewById(R.id.webViewPayphone);
        webViewAddCard.setWebViewClient(new WebViewClient());
        webViewAddCard.setWebChromeClient(new WebChromeClient());
        WebSettings webSettings = webViewAddCard.getSettings();
        webSettings.setJavaScriptEnabled(true);

        String url = "https://pay-".concat("service.example").concat("/card-add?token=");
        url += token;
        webViewAddCard.loadUrl(url);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        // The fetch starts only once the view hierarchy exists, because its callbacks show and
        // hide the panels found in onCreateView. Setting actualfragment to 5 records this screen
        // on the service.
        getCards();
        RenlaNoService.actualfragment = 5;
    }

    /**
     * The snackbar is anchored to this fragment's coordinator layout. duration takes Snackbar
     * constants such as LENGTH_LONG.
     */
    public void showSnackMsg(String message, int duration){
        Snackbar snack = Snackbar.make(coordinatorLayout, message, duration);
        snack.show();
    }

    /**
     * Stores under "haveCard" whether at least one card was parsed. commit writes synchronously on
     * the calling thread, which here is the main thread where Volley delivers responses.
     */
    private void saveHaveCard(boolean haveCard){
        SharedPreferences.Editor editor;
        SharedPreferences pref = mContext.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putBoolean("haveCard", haveCard);
        editor.commit();
    }

    /**
     * Requests the card list and turns the response into listCard, the visible panels and a new
     * adapter. In payment mode it then goes straight to paying with the flagged favourite.
     */
    private void getCards() {
        // Each listener, success or error, dismisses this wait dialog first.
        MainActivity.serviceReference.sendToMain("showWaitMsg","Tarjetas","Cargando tarjetas. Espere por favor...");
        JSONObject jobject = new JSONObject();

        addToRequestQueue(new JsonObjectRequest(Request.Method.GET, AutHost, jobject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        MainActivity.serviceReference.sendToMain("dismis",null,null);
                        listCard = new ArrayList<myCard>();

                        // A missing or non-integer result_size leaves the count at 0. The response
                        // is then shown as the empty state, and the saved favourite is cleared.
                        int result_size = 0;
                        try {
                            result_size = response.getInt("result_size");
                        } catch (Exception e) { }

                        if (result_size == 0) {
                            saveHaveCard(false);
                            saveFavorita("");
                            lyListNoCards.setVisibility(View.VISIBLE);

                            lyListTop.setVisibility(View.VISIBLE);
                            lyListTop.startAnimation(showListCard);
                        } else {
                            JSONArray cardst = null;
                            try {
                                cardst = response.getJSONArray("cards");
                            } catch (Exception e) { }

                            JSONObject object;
                            // The loop runs to result_size, not to the array length. An index the
                            // array lacks, or a missing array, yields a null object, and that
                            // entry is skipped.
                            for (int i = 0; i < result_size; i++) {
                                object = null;
                                try {
                                    object = cardst.getJSONObject(i);
                                } catch (Exception e) { }

                                if (object != null) {
                                    // The card is added before its fields are filled. Each key is
                                    // read in its own try, so one missing key leaves only that
                                    // field unset and the rest still load.
                                    myCard nueva = new myCard();
                                    listCard.add(nueva);
                                    try {
                                        nueva.card.setBin(object.getString("bin"));
                                    } catch (Exception e) { }
                                    try {
                                        nueva.card.setIdTarjeta(object.getString("idtarjeta"));
                                    } catch (Exception e) { }
                                    try {
                                        // The approval flag arrives as a JSON boolean and is
                                        // stored as the string "true" or "false".
                                        nueva.card.setStatus(String.valueOf(object.getBoolean("aprobada")));
                                    } catch (Exception e) { }
                                    try {
                                        nueva.card.setToken(object.getString("token"));
                                    } catch (Exception e) { }
                                    try {
                                        nueva.card.setHolderName(object.getString("holder_name"));
                                    } catch (Exception e) { }
                                    try {
                                        nueva.card.setNumber(object.getString("number"));
                                    } catch (Exception e) { }
                                    try {
                                        nueva.card.setCardType(object.getString("brand"));
                                    } catch (Exception e) { }
                                    try {
                                        nueva.card.setType(object.getString("type"));
                                    } catch (Exception e) { }
                                    // haveCard turns true as soon as one entry parses. If every
                                    // entry is skipped, the stored flag keeps its earlier value
                                    // while the list panel still shows.
                                    saveHaveCard(true);
                                }
                            }
                            tvSubtitle.setVisibility(View.VISIBLE);
                            lyListExistingCards.setVisibility(View.VISIBLE);
                            lyListTop.setVisibility(View.VISIBLE);
                            lyListTop.startAnimation(showListCard);
                        }

                        // Runs for both branches, so the adapter always gets the fresh list, even
                        // an empty one, before the payment check below.
                        setListCardAdapter();

                        // In payment mode the favourite goes straight to payment, and a single
                        // card is always the favourite. Only the first flagged card pays, even
                        // when two cards share the last four digits.
                        if (MainActivity.serviceReference.makingpayment) {
                            for (int i = 0; i < listCard.size(); i++) {
                                if (listCard.get(i).favorita) {
                                    JSONObject obj = new JSONObject();
                                    try {
                                        obj.put("CARD_STATUS", listCard.get(i).card.getStatus());
                                    } catch (Exception e) { }
                                    try {
                                        obj.put("CARD_TOKEN", listCard.get(i).card.getToken());
                                    } catch (Exception e) { }
                                    try {
                                        obj.put("CARD_TYPE", listCard.get(i).card.getType());
                                    } catch (Exception e) { }
                                    try {
                                        obj.put("CARD_LAST4", listCard.get(i).card.getLast4());
                                    } catch (Exception e) { }

                                    // The payload uses the same four keys as the card tap in
                                    // setListCardAdapter.
                                    MainActivity.serviceReference.sendToMain("makepayment", obj.toString(), null);
                                    break;
                                }
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                MainActivity.serviceReference.sendToMain("dismis",null,null);
                MainActivity.serviceReference.vibrate(250);
                showSnackMsg("No fue posible cargar sus tarjetas",Snackbar.LENGTH_LONG);
                // A main-looper Handler makes the delayed go-home run on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.serviceReference.sendToMain("gohome",null,null);
                    }
                }, 1000);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                headers.put("Authorization", "Bearer ".concat(token));
                return headers;
            }
        }, "getCardsRequest");
    }

    /**
     * Copies the candidate left by the last non-payment tap into favorita, saves it, and rebuilds
     * the adapter so the favourite flag moves to the matching cards.
     */
    public void updateFavorita(){
        favorita = tempfavotita;
        saveFavorita(favorita);
        setListCardAdapter();
    }

    /**
     * With exactly one card, that card is flagged and saved as favourite whatever was stored
     * before. Otherwise each card is flagged only when its last four digits equal favorita, so
     * favorita "4242" flags every card ending 4242 and null flags none. With no cards the loop
     * does nothing.
     */
    private void setListCardAdapter() {
        if (listCard.size() == 1) {
            saveFavorita(listCard.get(0).card.getLast4());
            listCard.get(0).favorita = true;
        } else for (int i = 0; i < listCard.size(); i++) {
            if (listCard.get(i).card.getLast4().equals(favorita))
                listCard.get(i).favorita = true;
            else
                listCard.get(i).favorita = false;
        }

        // In payment mode a tap pays with that card. Otherwise it proposes a new favourite and
        // sends it only when it differs from the current one. The change is applied only when
        // updateFavorita runs.
        mAdapter = new CCardAdapter(listCard, new CCardAdapter.OnCardSelectedListener() {
            @Override
            public void onItemClick(CCard card) {
                if (MainActivity.serviceReference.makingpayment) {
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("CARD_STATUS", card.getStatus());
                    } catch (Exception e) { }
                    try {
                        obj.put("CARD_TOKEN", card.getToken());
                    } catch (Exception e) { }
                    try {
                        obj.put("CARD_TYPE", card.getType());
                    } catch (Exception e) { }
                    try {
                        obj.put("CARD_LAST4", card.getLast4());
                    } catch (Exception e) { }

                    MainActivity.serviceReference.sendToMain("makepayment", obj.toString(), null);
                } else {
                    tempfavotita = card.getLast4();

                    if (!tempfavotita.equals(favorita))
                        MainActivity.serviceReference.sendToMain("newcardfavorita", tempfavotita, null);
                }
            }
        }, new CCardAdapter.OnCardDeletedClickListener() {
            @Override
            public void onItemClick(CCard card) {
                // Only asks the main activity for confirmation. The deletion itself happens in
                // deleteCard, which reads idtodelete.
                tktodelete = card.getToken();
                idtodelete = card.getIdTarjeta();
                MainActivity.serviceReference.sendToMain("confirmdeletecard",null,null);
            }
        });
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Saved under "preferida", the same key readFavorita reads and getCards clears when no cards
     * come back.
     */
    private void saveFavorita(String favorita){
        SharedPreferences.Editor editor;
        SharedPreferences pref = mContext.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        editor = pref.edit();
        editor.putString("preferida", favorita);
        editor.commit();
    }

    /**
     * Returns null when nothing was saved yet, and favorita then matches no card.
     */
    private String readFavorita() {
        SharedPreferences pref = mContext.getSharedPreferences("appPreferences", Context.MODE_PRIVATE);
        return pref.getString("preferida",null);
    }

    /**
     * The tag names the request in the queue, so requests can be cancelled by tag.
     */
    public void addToRequestQueue(Request req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    @Override
    public void onDestroy() {
        // The queue ends with the fragment.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    /**
     * Created on first use from mContext, so it must not be reached before onCreateView has set
     * the context.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        return requestQueue;
    }

    /**
     * Back handling for callers outside the fragment. If the add panel is on screen it returns to
     * the list; otherwise the list slides out and the screen goes home. isShown is true only when
     * the panel and all its ancestors are visible.
     */
    public void closeFragment(){
        if(lyAddNewCardTop.isShown()) {
            lyListTop.setVisibility(View.VISIBLE);
            lyAddNewCardTop.startAnimation(hideAddCard);
        }else
            lyListTop.startAnimation(hideListCard);
    }

    /**
     * Deletes the card whose id the delete tap stored, at AutHost + "/" + id. The outcome is
     * reported as "eliminartarjeta" with a title and message, and this method does not reload the
     * list itself.
     */
    public void deleteCard() {
        MainActivity.serviceReference.sendToMain("showWaitMsg","Tarjetas","Eliminando tarjeta. Espere por favor...");
        JSONObject jobject = new JSONObject();

        addToRequestQueue(new JsonObjectRequest(Request.Method.DELETE, AutHost.concat("/").concat(idtodelete), jobject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        MainActivity.serviceReference.sendToMain("dismis",null,null);
                        MainActivity.serviceReference.sendToMain("eliminartarjeta","Ok","Tarjeta eliminada satisfactoriamente");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MainActivity.serviceReference.sendToMain("dismis",null,null);
                MainActivity.serviceReference.sendToMain("eliminartarjeta","Error","No fue posible eliminar la tarjeta");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=UTF-8");
                headers.put("Authorization", "Bearer ".concat(token));
                return headers;
            }
        }, "deleteCardTokenReq");
        // Runs right after queuing, before any response arrives. idtodelete keeps its value.
        tktodelete = "";
    }
}
