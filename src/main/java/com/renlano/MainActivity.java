/*
 * Runs the client's whole UI: the sign-in, registration and recovery forms, then a home map with
 * destination search, offer waiting, the ride in progress, the trip summary and payment, plus menu
 * panels and a single fragment slot. After sign-in it starts and binds RenlaNoService, whose
 * public fields hold the client, configuration, requests and vehicles. The activity sends packs
 * through serviceReference.client, and the answers come back as commands to parseCommand, which
 * reads their results from serviceReference.response. showPanel switches top-level screens,
 * showHomePanel switches the four home states, and fragmentActual tracks the fragment being shown.
 */
package com.renlano;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The only activity. It signs in, starts and binds RenlaNoService and shows the screens that the
 * service's commands ask for. Commands arrive through resultReceiver as {"command","title","msg"};
 * the result of each one is read from serviceReference.response.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected. Click handlers and parseCommand dereference it directly, so
     * they assume a bound service.
     */
    static RenlaNoService serviceReference;
    /**
     * The start intent carrying resultReceiver. It is rebuilt on each startRenlaNoService.
     */
    static Intent intent;

    private SharedPreferences pref;
    /**
     * True from onServiceConnected until an unbind or a disconnect. It guards unbindService, so
     * each path unbinds at most once.
     */
    private boolean bound = false;
    private View lyLogin, lyRegistro, lyRecuperar, lyHome, lyMenu;
    private EditText etUsuario, etClave, etRegNombre, etRegMovil, etRegEmail, etRegClave, etRegReferido, etRecMovil;
    private Button btIngresar, btRegistrar, btRecuperar;
    private TextView tvNombreCliente, tvOrigen, tvTarifa, tvEspera, tvConductor, tvVehiculo, tvEstado;
    private View lySolicitar, lyEspera, lyEnProceso, lyFin, lyTelefonos, lyPerfil, lyYapa;
    private TextView tvResumen, tvYapaSaldo;
    private ImageView ivConductor, ivPerfilFoto;
    private Fragment fragmentActual;
    private AlertDialog waitDialog;
    private CPublicidadManager publicidad;
    /**
     * Index shared by publicidad's listTitle, listImg, listTime and listUrl. mostrarPublicidad
     * advances it modulo listImg.size().
     */
    private int posPublicidad = 0;
    /** The rating last sent, kept for the history row it rates. */
    private int evaluacion;
    /**
     * Schedules only advert rotation, so removeCallbacksAndMessages(null) cancels the pending
     * rotation without touching other timers.
     */
    private final Handler publicidadHandler = new Handler(Looper.getMainLooper());
    private EditText etDestino, etOferta;
    private Button btSolicitar;
    private RecyclerView rvDestinos;
    private ListView lvPactadas, lvOfertas;
    private PlacesAutoCompleteAdapter placesAdapter;
    private ItemAdapter_Oferta ofertasAdapter;
    /**
     * Raised while code writes etDestino itself, so the TextWatcher neither reopens the suggestion
     * list nor runs a places query for text the user did not type.
     */
    private boolean fijandoDestino = false;
    /**
     * Address of the device position found by buscarOrigen, used as dirorigen when a suggestion is
     * picked. It stays empty until that lookup finishes.
     */
    private String origen = "";
    /**
     * Set when the map style loads. moverTaxi, moverVehiculo and dibujarVehiculos all do nothing
     * while it is null.
     */
    private Style mapStyle;
    /**
     * Source ids whose layers dibujarVehiculos added, so the next redraw removes exactly those
     * layers before adding new ones.
     */
    private ArrayList<String> vehiculosDibujados = new ArrayList<String>();
    /**
     * Runs both the offer countdown and the driver-photo polling. nuevaSolicitud, esperarOfertas
     * and showEnProceso clear it, which stops whichever of the two is running.
     */
    private final Handler esperaHandler = new Handler(Looper.getMainLooper());

    /**
     * Bound to the main looper, so onReceiveResult and parseCommand run on the UI thread and may
     * touch views directly.
     */
    private ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String command = "", title = null, msg = null;
            try {
                // The service sends a JSON string under "pack". A pack that can't be parsed or
                // lacks "command" is dropped before parseCommand.
                JSONObject json = new JSONObject(resultData.getString("pack"));
                command = json.getString("command");
                // title and msg stay null when the pack leaves them out. Several commands use
                // title for data such as an index, card digits or a payment JSON.
                if (json.has("title")) title = json.getString("title");
                if (json.has("msg")) msg = json.optString("msg", null);
            } catch (Exception ex) {
                return;
            }
            parseCommand(command, title, msg);
        }
    };

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a local one, so the cast yields the service object running in this
            // process.
            serviceReference = ((RenlaNoService.LocalBinder) service).getService();
            bound = true;
            // A service that signed in before this activity existed won't send "logged" again.
            if (serviceReference.ready)
                parseCommand("logged", null, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag. serviceReference still points at the old service object.
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Holds the session token, the config string saved at login, and the fireCloudToken value
        // passed to CAutenticationHelper.
        pref = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

        lyLogin = findViewById(R.id.layoutLogin);
        lyRegistro = findViewById(R.id.layoutRegistro);
        lyRecuperar = findViewById(R.id.layoutRecuperar);
        lyHome = findViewById(R.id.layoutHome);
        lyMenu = findViewById(R.id.layoutMenu);
        lyTelefonos = findViewById(R.id.layoutTelefonos);
        lyPerfil = findViewById(R.id.layoutPerfil);
        lyYapa = findViewById(R.id.layoutYapa);
        etUsuario = findViewById(R.id.editTextUsuario);
        etClave = findViewById(R.id.editTextClave);
        etRegNombre = findViewById(R.id.editTextRegNombre);
        etRegMovil = findViewById(R.id.editTextRegMovil);
        etRegEmail = findViewById(R.id.editTextRegEmail);
        etRegClave = findViewById(R.id.editTextRegClave);
        etRegReferido = findViewById(R.id.editTextRegReferido);
        etRecMovil = findViewById(R.id.editTextRecMovil);
        tvNombreCliente = findViewById(R.id.textViewNombreCliente);

        btIngresar = findViewById(R.id.buttonIngresar);
        btIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stays disabled until loginHandler answers, so repeated taps can't start parallel
                // sign-ins.
                btIngresar.setEnabled(false);
                new CAutenticationHelper(MainActivity.this, etUsuario.getText().toString(), etClave.getText().toString(),
                        pref.getString("fireCloudToken", ""), loginHandler);
            }
        });
        btRegistrar = findViewById(R.id.buttonRegistrar);
        btRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enabled by registroHandler whatever the outcome.
                btRegistrar.setEnabled(false);
                new CRegistrationHelper(MainActivity.this, etRegNombre.getText().toString(), etRegMovil.getText().toString(),
                        etRegEmail.getText().toString(), etRegClave.getText().toString(),
                        etRegReferido.getText().toString(), registroHandler);
            }
        });
        btRecuperar = findViewById(R.id.buttonRecuperar);
        btRecuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-enabled by recuperaHandler whatever the outcome.
                btRecuperar.setEnabled(false);
                new CRecuperaClaveHelper(MainActivity.this, etRecMovil.getText().toString(), recuperaHandler);
            }
        });
        // These links only swap panels and clear no fields, so typed text survives going back and
        // forth.
        findViewById(R.id.textViewIrRegistro).setOnClickListener(showOnClick(lyRegistro));
        findViewById(R.id.textViewIrRecuperar).setOnClickListener(showOnClick(lyRecuperar));
        findViewById(R.id.textViewRegVolver).setOnClickListener(showOnClick(lyLogin));
        findViewById(R.id.textViewRecVolver).setOnClickListener(showOnClick(lyLogin));
        findViewById(R.id.textViewMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the drop-down menu. Each menu item shown here hides it again, either
                // directly or through showPanel, whose list includes lyMenu.
                lyMenu.setVisibility(lyMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.textViewMenuCerrarSesion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSesion();
            }
        });

        // Views and listeners must exist before the branch below, because starting the service
        // leads to onLogged, which uses them.
        setupHome();
        setupMenu();

        // A stored token skips the form.
        if (pref.getString("token", null) != null)
            startRenlaNoService();
        else
            showPanel(lyLogin);
    }

    // The home map follows the activity's life.
    @Override
    protected void onStart() {
        super.onStart();
        ((MapView) findViewById(R.id.mapViewHome)).onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MapView) findViewById(R.id.mapViewHome)).onResume();
    }

    @Override
    protected void onPause() {
        ((MapView) findViewById(R.id.mapViewHome)).onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        ((MapView) findViewById(R.id.mapViewHome)).onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Only unbinds. The service was also started, and a started service keeps running after
        // unbind; stopRenlaNoService is what calls stopRuning.
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        ((MapView) findViewById(R.id.mapViewHome)).onDestroy();
        super.onDestroy();
    }

    /**
     * Builds a listener that only shows one top-level panel.
     */
    private View.OnClickListener showOnClick(final View panel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(panel);
            }
        };
    }

    private void setupHome() {
        tvOrigen = findViewById(R.id.textViewOrigen);
        tvTarifa = findViewById(R.id.textViewTarifa);
        tvEspera = findViewById(R.id.textViewEspera);
        tvConductor = findViewById(R.id.textViewConductor);
        tvVehiculo = findViewById(R.id.textViewVehiculo);
        tvEstado = findViewById(R.id.textViewEstado);
        lySolicitar = findViewById(R.id.layoutSolicitar);
        lyEspera = findViewById(R.id.layoutEspera);
        lyEnProceso = findViewById(R.id.layoutEnProceso);
        etDestino = findViewById(R.id.editTextDestino);
        etOferta = findViewById(R.id.editTextOferta);
        lvPactadas = findViewById(R.id.listViewPactadas);
        lvOfertas = findViewById(R.id.listViewOfertas);
        lyFin = findViewById(R.id.layoutFin);
        tvResumen = findViewById(R.id.textViewResumen);
        ivConductor = findViewById(R.id.imageViewConductor);

        // Initialises Mapbox with the token from resources before the map is used.
        Mapbox.getInstance(this, getString(R.string.access_token));
        MapView mapView = findViewById(R.id.mapViewHome);
        // A null bundle means no saved map state is restored.
        mapView.onCreate(null);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                mapboxMap.setStyle("mapbox://styles/mapbox/streets-v11", new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {
                        // Storing the style enables every map-drawing method. Vehicles that
                        // arrived before the map was ready are drawn right away.
                        mapStyle = style;
                        // Registers the "taxi" image, which every symbol layer in this class
                        // refers to by name.
                        mapStyle.addImage("taxi", BitmapFactory.decodeResource(getResources(), R.drawable.icono_54));
                        dibujarVehiculos();
                    }
                });
            }
        });

        rvDestinos = findViewById(R.id.recyclerViewDestinos);
        rvDestinos.setLayoutManager(new LinearLayoutManager(this));
        placesAdapter = new PlacesAutoCompleteAdapter(this);
        placesAdapter.setClickListener(new PlacesAutoCompleteAdapter.ClickListener() {
            @Override
            public void click(CMyPlace myPlace) {
                // The flag around setText keeps the chosen name from starting another search.
                fijandoDestino = true;
                etDestino.setText(myPlace.getName());
                fijandoDestino = false;
                rvDestinos.setVisibility(View.GONE);
                // The origin is the service's request position plus the address from buscarOrigen.
                // That address may still be empty if the lookup hasn't finished.
                estimar(origen, serviceReference.mLatitudSolicitud, serviceReference.mLongitudSolicitud,
                        myPlace.getName(), myPlace.getLatLng().latitude, myPlace.getLatLng().longitude);
            }
        });
        rvDestinos.setAdapter(placesAdapter);
        etDestino.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // With fewer than 3 characters no query runs, and the suggestion list keeps its
                // current visibility.
                if (fijandoDestino || s.length() < 3) return;
                rvDestinos.setVisibility(View.VISIBLE);
                placesAdapter.getFilter().filter(s.toString());
            }
        });

        btSolicitar = findViewById(R.id.buttonSolicitar);
        btSolicitar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solicitar();
            }
        });
        findViewById(R.id.buttonPactadas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPactadas();
            }
        });
        findViewById(R.id.buttonCancelarSolicitud).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the request currently waiting for offers, the service's nuevaSolicitud.
                cancelar(serviceReference.nuevaSolicitud.idsolicitud);
            }
        });
        findViewById(R.id.buttonSubirOferta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                subirOferta();
            }
        });
        findViewById(R.id.buttonCancelarServicio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the ride shown on the panel, enProceso at posenproceso.
                cancelar(serviceReference.enProceso.get(serviceReference.posenproceso).idsolicitud);
            }
        });
        findViewById(R.id.buttonPanico).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the panic alarm through the service.
                serviceReference.sendAlarma(1);
            }
        });
        findViewById(R.id.buttonVoz).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Push-to-talk: recording runs while the button is held. ACTION_UP stops it and
                // uploads it for the driver of the shown ride, with vozHandler reporting the
                // result. Returning true keeps the gesture's later events coming to this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    serviceReference.voiceMessageHandler.startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    CSolicitud s = serviceReference.enProceso.get(serviceReference.posenproceso);
                    serviceReference.voiceMessageHandler.stopAndSend(s.idsolicitud, s.taxi.idtaxi, vozHandler);
                }
                return true;
            }
        });
        findViewById(R.id.buttonPagarEfectivo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a cash payment for the shown ride. The answer returns as the same
                // command, and pagado runs on success.
                serviceReference.client.sendPack("pagadaenefectivocliente", idsolicitudJson(solicitudActual().idsolicitud));
            }
        });
        findViewById(R.id.buttonPagarTarjeta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved in response so the later "makepayment" command knows which ride to charge.
                // makingpayment is true only on this path; the Tarjetas menu opens the same
                // fragment with it false.
                serviceReference.response.idsolicitudToPay = solicitudActual().idsolicitud;
                serviceReference.makingpayment = true;
                openFragment(new FListCardFragment());
            }
        });
        findViewById(R.id.buttonVerificarPago).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serviceReference.client.sendPack("verificarpago", idsolicitudJson(solicitudActual().idsolicitud));
            }
        });
        findViewById(R.id.layoutPublicidad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the link of the advert being shown.
                abrirUrl(publicidad.listUrl.get(posPublicidad));
            }
        });
    }

    private void setupMenu() {
        tvYapaSaldo = findViewById(R.id.textViewYapaSaldo);
        ivPerfilFoto = findViewById(R.id.imageViewPerfilFoto);
        // All three sub-panels go back to the home screen.
        for (int id : new int[]{R.id.textViewTelefonosVolver, R.id.textViewPerfilVolver, R.id.textViewYapaVolver})
            findViewById(id).setOnClickListener(showOnClick(lyHome));
        findViewById(R.id.textViewMenuEnProceso).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyMenu.setVisibility(View.GONE);
                openFragment(new FEnProcesoFragment());
            }
        });
        findViewById(R.id.textViewMenuHistorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyMenu.setVisibility(View.GONE);
                JSONObject json = new JSONObject();
                try {
                    // The fragment opens only when "historialdesolicitudes" returns code 1;
                    // otherwise the server's message is shown.
                    json.put("idcliente", serviceReference.cliente.idcliente);
                } catch (Exception ex) {}
                serviceReference.client.sendPack("historialdesolicitudes", json);
            }
        });
        findViewById(R.id.textViewMenuTarjetas).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyMenu.setVisibility(View.GONE);
                serviceReference.makingpayment = false;
                openFragment(new FListCardFragment());
            }
        });
        // A new adapter is built from service.telefonos each time, so the list reflects the latest
        // data.
        findViewById(R.id.textViewMenuTelefonos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ListView) findViewById(R.id.listViewTelefonos)).setAdapter(new ItemAdapter_telefonos(MainActivity.this, serviceReference.telefonos));
                showPanel(lyTelefonos);
            }
        });
        findViewById(R.id.textViewMenuPerfil).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarPerfil();
                showPanel(lyPerfil);
            }
        });
        findViewById(R.id.textViewMenuYapa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US keeps a dot as the decimal separator; for example, yapa 3.5 shows
                // "$3.50".
                tvYapaSaldo.setText(String.format(Locale.US, "Saldo de yapa: $%.2f", serviceReference.cliente.yapa));
                // Top-up controls follow the server configuration each time the panel opens.
                findViewById(R.id.layoutRecarga).setVisibility(serviceReference.configuracion.enableRecargas ? View.VISIBLE : View.GONE);
                showPanel(lyYapa);
            }
        });
        findViewById(R.id.textViewMenuPromociones).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyMenu.setVisibility(View.GONE);
                abrirUrl(serviceReference.configuracion.urlPromociones);
            }
        });
        findViewById(R.id.textViewPerfilEvaluacion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirUrl(serviceReference.cliente.urlInfoEvaluacion);
            }
        });
        findViewById(R.id.buttonPerfilFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new FTakeFotoPerfilFragment());
            }
        });
        findViewById(R.id.buttonPerfilGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guardarPerfil();
            }
        });
        findViewById(R.id.buttonCambiarClave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result arrives on mensajeHandler, which shows its "msg" text in a dialog.
                new CChangePassHelper(MainActivity.this, serviceReference.cliente.movil,
                        ((EditText) findViewById(R.id.editTextClaveActual)).getText().toString(),
                        ((EditText) findViewById(R.id.editTextClaveNueva)).getText().toString(),
                        serviceReference.token, mensajeHandler);
            }
        });
        findViewById(R.id.buttonRecargar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject json = new JSONObject();
                try {
                    json.put("idcliente", serviceReference.cliente.idcliente);
                    // An empty or non-numeric amount makes parseDouble throw, and the click then
                    // sends nothing.
                    json.put("valor", Double.parseDouble(((EditText) findViewById(R.id.editTextRecarga)).getText().toString()));
                } catch (Exception ex) {
                    return;
                }
                serviceReference.client.sendPack("recargaryapa", json);
            }
        });
        findViewById(R.id.buttonPasarYapa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transfer is two-step. The phone is stored in the service and looked up first;
                // the "buscarclientepormovil" answer then asks for confirmation before pasaryapa
                // is sent.
                serviceReference.telefonoClienteDestinoYapa = ((EditText) findViewById(R.id.editTextYapaMovil)).getText().toString();
                JSONObject json = new JSONObject();
                try {
                    json.put("movil", serviceReference.telefonoClienteDestinoYapa);
                } catch (Exception ex) {}
                serviceReference.client.sendPack("buscarclientepormovil", json);
            }
        });
    }

    /**
     * Builds {"idsolicitud": id}, the body of most per-ride packs.
     */
    private JSONObject idsolicitudJson(long idsolicitud) {
        JSONObject json = new JSONObject();
        try {
            json.put("idsolicitud", idsolicitud);
        } catch (Exception ex) {}
        return json;
    }

    /**
     * The ride on the in-progress panel. Callers assume enProceso is not empty and posenproceso is
     * in range.
     */
    private CSolicitud solicitudActual() {
        return serviceReference.enProceso.get(serviceReference.posenproceso);
    }

    private void abrirUrl(String url) {
        try {
            // Any failure, for example no app able to open the link, is ignored.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {}
    }

    private void openFragment(Fragment fragment) {
        fragmentActual = fragment;
        // commitNow applies the replacement immediately, so fragmentActual is attached when this
        // returns and later commands can cast it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayoutFragment, fragment).commitNow();
    }

    private void closeFragment() {
        if (fragmentActual != null)
            getSupportFragmentManager().beginTransaction().remove(fragmentActual).commitNow();
        fragmentActual = null;
        // Resets the service's marker of the open fragment; onKeyDown checks it for the card list
        // (5).
        RenlaNoService.actualfragment = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the open fragment instead of leaving the activity. The card list is closed
        // through its own closeFragment.
        if (keyCode == KeyEvent.KEYCODE_BACK && fragmentActual != null) {
            if (RenlaNoService.actualfragment == 5)
                ((FListCardFragment) fragmentActual).closeFragment();
            else
                closeFragment();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void confirmar(String title, String msg, android.content.DialogInterface.OnClickListener si) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("Sí", si)
                .setNegativeButton("No", null).show();
    }

    /**
     * Shows the "msg" text of a helper's reply under the app name.
     */
    private final Handler mensajeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showMsg(getString(R.string.app_name), msg.getData().getString("msg"));
        }
    };

    /**
     * arg1 0 means the upload was accepted; any other value shows the failure text.
     */
    private final Handler vozHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            showMsg("Mensaje de voz", msg.arg1 == 0 ? "OK" : "No se pudo enviar el mensaje");
        }
    };

    private void mostrarPerfil() {
        CCliente c = serviceReference.cliente;
        lyMenu.setVisibility(View.GONE);
        // A new photo that hasn't been saved yet (newFoto) is shown instead of the stored one.
        // Below, a negative evaluacion reads "Sin calificación", and any other value shows one
        // decimal, so 4.75 becomes 4.8.
        ivPerfilFoto.setImageBitmap(c.newFoto != null ? c.newFoto : c.foto);
        ((EditText) findViewById(R.id.editTextPerfilNombre)).setText(c.nombreapellidos);
        ((EditText) findViewById(R.id.editTextPerfilEmail)).setText(c.email);
        ((TextView) findViewById(R.id.textViewPerfilMovil)).setText(c.movil);
        ((TextView) findViewById(R.id.textViewPerfilYapa)).setText(String.format(Locale.US, "Yapa: $%.2f", c.yapa));
        ((TextView) findViewById(R.id.textViewPerfilEvaluacion)).setText(c.evaluacion < 0 ? "Sin calificación"
                : String.format(Locale.US, "Calificación: %.1f", c.evaluacion));
    }

    private void guardarPerfil() {
        final CCliente c = serviceReference.cliente;
        // Edits are staged in cliente's new* fields. The "uploadfin" command later refreshes the
        // profile panel and the header name.
        c.newNombreApellidos = ((EditText) findViewById(R.id.editTextPerfilNombre)).getText().toString();
        c.newEmail = ((EditText) findViewById(R.id.editTextPerfilEmail)).getText().toString();
        // The file is opened only when newFoto is set. If there is no new photo or the open fails,
        // the helper receives a null stream.
        final File fotoTemp = new File(getFilesDir(), "fototemp.jpg");
        // Runs on its own thread, so opening the file and the helper's work stay off the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileInputStream stream = null;
                try {
                    if (c.newFoto != null) stream = new FileInputStream(fotoTemp);
                } catch (Exception ex) {}
                new CPerfilUpdateHelper(MainActivity.this, c.newNombreApellidos, c.newEmail, serviceReference.token).doStart(stream);
            }
        }).start();
    }

    /** Asks for the driver's rating; from history it rates the trip at poshistorial. */
    private void calificar(final long idsolicitud) {
        // Whole stars only, starting at 5.
        final RatingBar rating = new RatingBar(this);
        rating.setNumStars(5);
        rating.setStepSize(1);
        rating.setRating(5);
        final EditText comentario = new EditText(this);
        comentario.setHint("Comentario");
        LinearLayout vista = new LinearLayout(this);
        vista.setOrientation(LinearLayout.VERTICAL);
        vista.addView(rating, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        vista.addView(comentario);
        new AlertDialog.Builder(this).setTitle("Califique a su conductor").setView(vista)
                .setPositiveButton("Calificar", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        JSONObject json = idsolicitudJson(idsolicitud);
                        try {
                            // getRating returns a float; with step 1 the cast keeps its whole
                            // value, so 4.0 becomes 4.
                            json.put("evaluacion", (int) rating.getRating());
                            json.put("comentario", comentario.getText().toString());
                        } catch (Exception ex) {}
                        // Kept so the "evaluarservicio" case can write the rating into the history
                        // row once the server confirms it. "Omitir" sends nothing.
                        evaluacion = (int) rating.getRating();
                        serviceReference.client.sendPack("evaluarservicio", json);
                    }
                }).setNegativeButton("Omitir", null).show();
    }

    /** After a paid trip: the rating, and the trip leaves the rides in progress. */
    private void pagado() {
        // s is taken before removal so its id can still be rated after the panels switch.
        CSolicitud s = solicitudActual();
        serviceReference.enProceso.remove(s);
        // Reset to 0 so showEnProceso reads the first remaining ride.
        serviceReference.posenproceso = 0;
        if (serviceReference.enProceso.isEmpty())
            nuevaSolicitud();
        else
            showEnProceso();
        // The rating dialog opens over whichever panel was just shown.
        calificar(s.idsolicitud);
    }

    private void showFin() {
        CSolicitud s = solicitudActual();
        // Two decimals for money and distance; for example, importe 3.5 and distance 2.5 print
        // "$3.50" and "2.50 Km".
        tvResumen.setText(String.format(Locale.US, "Servicio finalizado\nTarifa: $%.2f\nDistancia: %.2f Km\nTiempo de espera: %s"
                        + "\nEfectivo: $%.2f\nYapa: $%.2f\nForma de pago: %s", s.importe, s.distorigendestino,
                s.tiempoesperafinal, s.valorEfectivo, s.valorYapa, s.formaPago));
        // The card-payment button appears only when the configuration enables it.
        findViewById(R.id.buttonPagarTarjeta).setVisibility(serviceReference.configuracion.enableCardPayment ? View.VISIBLE : View.GONE);
        showHomePanel(lyFin);
    }

    /** Shows the adverts in turn, each for its own time. */
    private void mostrarPublicidad() {
        // Cancels any rotation already scheduled, so calling this again, as onLogged does on every
        // login, leaves a single timer running.
        publicidadHandler.removeCallbacksAndMessages(null);
        // With no adverts, the panel keeps its visibility and nothing is scheduled.
        if (publicidad == null || publicidad.listImg.isEmpty()) return;
        findViewById(R.id.layoutPublicidad).setVisibility(View.VISIBLE);
        final ImageView iv = findViewById(R.id.imageViewPublicidad);
        ((TextView) findViewById(R.id.textViewPublicidad)).setText(publicidad.listTitle.get(posPublicidad));
        final String url = publicidad.listImg.get(posPublicidad).getImageUrl();
        // Cleared first, so a slow or failed download doesn't leave the previous picture under the
        // new title.
        iv.setImageBitmap(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bmp = BitmapFactory.decodeStream(new URL(url).openConnection().getInputStream());
                    // The bitmap is set through iv.post, back on the UI thread.
                    iv.post(new Runnable() {
                        @Override
                        public void run() {
                            iv.setImageBitmap(bmp);
                        }
                    });
                } catch (Exception ex) {}
            }
        }).start();
        // Each advert stays listTime milliseconds, with a minimum of 1000, so 400 is raised to
        // 1000. Then the index wraps: with 3 adverts it goes 0, 1, 2, 0.
        publicidadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                posPublicidad = (posPublicidad + 1) % publicidad.listImg.size();
                mostrarPublicidad();
            }
        }, Math.max(1000, publicidad.listTime.get(posPublicidad)));
    }

    /**
     * The home area shows one of four states: the request form, waiting for offers, the ride in
     * progress, or the finished trip.
     */
    private void showHomePanel(View panel) {
        for (View v : new View[]{lySolicitar, lyEspera, lyEnProceso, lyFin})
            v.setVisibility(v == panel ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on every "logged" command and also when binding finds the service already signed in, so
     * it rebuilds the offers adapter and the advert manager each time.
     */
    private void onLogged() {
        tvNombreCliente.setText(serviceReference.cliente.nombreapellidos);
        showPanel(lyHome);
        // The adapter wraps the service's live ofertasConductores list, so "ofertadelconductor"
        // only needs notifyDataSetChanged.
        ofertasAdapter = new ItemAdapter_Oferta(this, serviceReference.ofertasConductores);
        lvOfertas.setAdapter(ofertasAdapter);
        findViewById(R.id.buttonPactadas).setVisibility(serviceReference.configuracion.enablePactadas
                && serviceReference.cliente.idempresa != 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.layoutSubirOferta).setVisibility(serviceReference.configuracion.enableOfertas ? View.VISIBLE : View.GONE);
        findViewById(R.id.textViewMenuYapa).setVisibility(serviceReference.configuracion.enableYapa ? View.VISIBLE : View.GONE);
        findViewById(R.id.textViewMenuPromociones).setVisibility(serviceReference.configuracion.urlPromociones.equals("") ? View.GONE : View.VISIBLE);
        if (serviceReference.configuracion.jsonObjectPublicidad != null) {
            // The advert cache is cleared before a manager is built from the new configuration.
            CPublicidadManager.deleteCache(this);
            publicidad = new CPublicidadManager(this, serviceReference.configuracion.jsonObjectPublicidad);
            posPublicidad = 0;
            mostrarPublicidad();
        }
        // Rides already in progress take precedence over the new-request form.
        if (!serviceReference.enProceso.isEmpty())
            showEnProceso();
        else
            nuevaSolicitud();
        JSONObject json = new JSONObject();
        try {
            json.put("lat", serviceReference.mLatitud);
            json.put("lng", serviceReference.mLongitud);
        } catch (Exception ex) {}
        // The answer arrives as "cargarvehiculoscercanos" and is drawn by dibujarVehiculos.
        serviceReference.client.sendPack("cargarvehiculoscercanos", json);
        buscarOrigen();
    }

    private void nuevaSolicitud() {
        // Stops a countdown or photo poll left over from an earlier state.
        esperaHandler.removeCallbacksAndMessages(null);
        fijandoDestino = true;
        etDestino.setText("");
        fijandoDestino = false;
        tvTarifa.setText("");
        // Stays disabled until estimar has priced a destination.
        btSolicitar.setEnabled(false);
        showHomePanel(lySolicitar);
    }

    /** Names the device position with CGetAddr, waiting for it off the UI thread. */
    private void buscarOrigen() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls every 200 ms until the service has a location, then every 100 ms until
                // CGetAddr finishes. An empty address is shown as "Ubicación actual".
                try {
                    while (!serviceReference.located) Thread.sleep(200);
                    final CGetAddr addr = new CGetAddr(new LatLng(serviceReference.mLatitudSolicitud, serviceReference.mLongitudSolicitud), MainActivity.this);
                    while (!addr.finished) Thread.sleep(100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            origen = addr.addrResult.equals("") ? "Ubicación actual" : addr.addrResult;
                            tvOrigen.setText(origen);
                        }
                    });
                } catch (Exception ex) {}
            }
        }).start();
    }

    private void estimar(String dirorigen, double latorigen, double lngorigen, String dirdestino, double latdestino, double lngdestino) {
        // Builds the new request and stores it in the service as nuevaSolicitud, which solicitar
        // later sends.
        CSolicitud solicitud = new CSolicitud();
        solicitud.dirorigen = dirorigen;
        solicitud.latorigen = latorigen;
        solicitud.lngorigen = lngorigen;
        solicitud.dirdestino = dirdestino;
        solicitud.latdestino = latdestino;
        solicitud.lngdestino = lngdestino;
        // Regular trips use tiposervicio 2; mostrarPactadas overrides it with 3.
        solicitud.tiposervicio = 2;
        float[] res = new float[1];
        // Straight-line distance in metres, divided by 1000 for km, so 2500 m becomes 2.5. The
        // distance is set before tempImporte is read for the estimate.
        Location.distanceBetween(latorigen, lngorigen, latdestino, lngdestino, res);
        solicitud.setDistOrigenDestino(res[0] / 1000);
        serviceReference.nuevaSolicitud = solicitud;
        tvTarifa.setText(String.format(Locale.US, "Tarifa estimada: $%.2f", solicitud.tempImporte));
        btSolicitar.setEnabled(true);
    }

    private void mostrarPactadas() {
        // Each route is listed as "origin - destination $fare"; a fare of 7 shows " $7.00".
        final ArrayList<CCliente.CPactada> pactadas = serviceReference.cliente.listPactadas;
        ArrayList<String> textos = new ArrayList<String>();
        for (CCliente.CPactada p : pactadas)
            textos.add(p.dirorigen + " - " + p.dirdestino + String.format(Locale.US, " $%.2f", p.importeida));
        lvPactadas.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, textos));
        lvPactadas.setVisibility(View.VISIBLE);
        lvPactadas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CCliente.CPactada p = pactadas.get(position);
                lvPactadas.setVisibility(View.GONE);
                tvOrigen.setText(p.dirorigen);
                fijandoDestino = true;
                etDestino.setText(p.dirdestino);
                fijandoDestino = false;
                // estimar builds a normal trip first. The lines below turn it into an agreed one:
                // tiposervicio 3, the route's company, and its fixed fare in place of the
                // estimate.
                estimar(p.dirorigen, p.latorigen, p.lngorigen, p.dirdestino, p.latdestino, p.lngdestino);
                serviceReference.nuevaSolicitud.tiposervicio = 3;
                serviceReference.nuevaSolicitud.idempresa = p.idempresa;
                serviceReference.nuevaSolicitud.tempImporte = p.importeida;
                tvTarifa.setText(String.format(Locale.US, "Tarifa pactada: $%.2f", p.importeida));
            }
        });
    }

    /**
     * Sends nuevaSolicitud as estimar built it. The button stays disabled until the
     * "solicitarservicio" answer either re-enables it on failure or moves to the wait panel.
     */
    private void solicitar() {
        CSolicitud s = serviceReference.nuevaSolicitud;
        JSONObject json = new JSONObject();
        try {
            json.put("idcliente", serviceReference.cliente.idcliente);
            json.put("dirorigen", s.dirorigen);
            json.put("referenciaorigen", s.referenciaorigen);
            json.put("dirdestino", s.dirdestino);
            json.put("latorigen", s.latorigen);
            json.put("lngorigen", s.lngorigen);
            json.put("latdestino", s.latdestino);
            json.put("lngdestino", s.lngdestino);
            json.put("distorigendestino", s.distorigendestino);
            json.put("importe", s.tempImporte);
            json.put("tiposervicio", s.tiposervicio);
            json.put("idempresa", s.idempresa);
            // referenciaorigen and tarjeta are sent as they stand on the request; estimar sets
            // neither.
            json.put("tarjeta", s.tarjeta);
        } catch (Exception ex) {}
        btSolicitar.setEnabled(false);
        serviceReference.client.sendPack("solicitarservicio", json);
    }

    /** Counts service.counter up to configuracion.tiempooferta; at the end the request is cancelled. */
    private void esperarOfertas() {
        showHomePanel(lyEspera);
        ofertasAdapter.notifyDataSetChanged();
        // Clears earlier ticks so only one countdown runs.
        esperaHandler.removeCallbacksAndMessages(null);
        esperaHandler.post(new Runnable() {
            @Override
            public void run() {
                // Stops ticking once the service has dropped the pending request.
                if (serviceReference.nuevaSolicitud == null) return;
                // counter lives in the service and isn't reset here. Example: with tiempooferta 60
                // and counter 58, it shows 2 s, then 1 s, then cancels the request at 60.
                int quedan = serviceReference.configuracion.tiempooferta - serviceReference.counter;
                if (quedan <= 0) {
                    cancelar(serviceReference.nuevaSolicitud.idsolicitud);
                    return;
                }
                tvEspera.setText(serviceReference.nuevaSolicitud.dirorigen + " - " + serviceReference.nuevaSolicitud.dirdestino
                        + "\nEsperando ofertas... " + quedan + " s");
                serviceReference.counter++;
                esperaHandler.postDelayed(this, 1000);
            }
        });
    }

    private void cancelar(long idsolicitud) {
        // The reply comes back as "cancelarservicio", which picks the panel from what remains in
        // nuevaSolicitud and enProceso.
        serviceReference.idcancelada = idsolicitud;
        serviceReference.client.sendPack("cancelarservicio", idsolicitudJson(idsolicitud));
    }

    private void subirOferta() {
        CSolicitud s = serviceReference.nuevaSolicitud;
        try {
            // An invalid amount sends nothing and shows no message.
            s.nuevoValorOferta = Double.parseDouble(etOferta.getText().toString());
        } catch (Exception ex) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("idsolicitud", s.idsolicitud);
            json.put("valoroferta", s.nuevoValorOferta);
        } catch (Exception ex) {}
        serviceReference.client.sendPack("subiroferta", json);
    }

    /**
     * Renders the ride at posenproceso: the driver, the vehicle with rating and count such as
     * "4.7(12)", and the state. The arrival time is added when tiempotaxiorigen > 0, so 3.4 shows
     * " - llega en 3 min".
     */
    private void showEnProceso() {
        esperaHandler.removeCallbacksAndMessages(null);
        CSolicitud s = serviceReference.enProceso.get(serviceReference.posenproceso);
        tvConductor.setText(s.taxi.nombreapellidosconductor);
        tvVehiculo.setText(s.taxi.marcataxi + " " + s.taxi.matriculataxi
                + String.format(Locale.US, " - %.1f(%d)", s.taxi.calificacion, s.taxi.cantidadcalificacion));
        tvEstado.setText(s.getStateToShow() + (s.tiempotaxiorigen > 0 ? String.format(Locale.US, " - llega en %.0f min", s.tiempotaxiorigen) : ""));
        // Placeholder shown until the driver's photo is ready.
        ivConductor.setImageResource(R.drawable.icono_54);
        mostrarFotoConductor(s.taxi);
        moverTaxi(s.taxi);
        showHomePanel(lyEnProceso);
    }

    /**
     * Checks every 500 ms while the download runs (state 1) and shows the photo at state 2; state
     * 0 keeps the placeholder. Because it runs on esperaHandler, switching state cancels the
     * polling.
     */
    private void mostrarFotoConductor(final CTaxi taxi) {
        esperaHandler.post(new Runnable() {
            @Override
            public void run() {
                if (taxi.dwloadState == 2)
                    ivConductor.setImageBitmap(taxi.foto);
                else if (taxi.dwloadState == 1)
                    esperaHandler.postDelayed(this, 500);
            }
        });
    }

    private void moverTaxi(CTaxi taxi) {
        if (mapStyle == null) return;
        Feature punto = Feature.fromGeometry(Point.fromLngLat(taxi.lngtaxi, taxi.lattaxi));
        // The ride's taxi gets one source and layer, created on first use and moved on later
        // calls.
        if (mapStyle.getSource("taxi_enproceso") == null) {
            mapStyle.addSource(new GeoJsonSource("taxi_enproceso", punto));
            mapStyle.addLayer(new SymbolLayer("ly_taxi_enproceso", "taxi_enproceso").withProperties(
                    PropertyFactory.iconImage("taxi"), PropertyFactory.iconAllowOverlap(true)));
        } else
            mapStyle.getSource("taxi_enproceso").setGeoJson(punto);
    }

    /** Draws service.vehiculos on the map, one source and layer each. */
    private void dibujarVehiculos() {
        // Draws only once both the style and the service exist. The style callback and
        // "cargarvehiculoscercanos" both call it.
        if (mapStyle == null || serviceReference == null) return;
        // Layers are removed but sources are kept and reused by id, so a vehicle still in the list
        // only gets new coordinates.
        for (String id : vehiculosDibujados) mapStyle.removeLayer("ly_" + id);
        vehiculosDibujados.clear();
        for (CVehiculo v : serviceReference.vehiculos) {
            String id = "vehiculo_" + v.idtaxi;
            Feature punto = Feature.fromGeometry(Point.fromLngLat(v.longitud, v.latitud));
            if (mapStyle.getSource(id) != null)
                mapStyle.getSource(id).setGeoJson(punto);
            else
                mapStyle.addSource(new GeoJsonSource(id, punto));
            // Layer ids are "ly_" plus the source id, which is how the removal loop finds them.
            mapStyle.addLayer(new SymbolLayer("ly_" + id, id).withProperties(
                    PropertyFactory.iconImage("taxi"), PropertyFactory.iconAllowOverlap(true)));
            vehiculosDibujados.add(id);
        }
    }

    /**
     * Applies the position that geocarcerca stored in new_latitud/new_longitud; i is the vehicle's
     * index in service.vehiculos.
     */
    private void moverVehiculo(int i) {
        CVehiculo v = serviceReference.vehiculos.get(i);
        v.latitud = v.new_latitud;
        v.longitud = v.new_longitud;
        // A vehicle without a drawn source only has its fields updated.
        if (mapStyle != null && mapStyle.getSource("vehiculo_" + v.idtaxi) != null)
            mapStyle.getSource("vehiculo_" + v.idtaxi).setGeoJson(Feature.fromGeometry(Point.fromLngLat(v.longitud, v.latitud)));
    }

    /**
     * Shows exactly one top-level panel; a panel not in the list leaves them all hidden.
     */
    private void showPanel(View panel) {
        for (View v : new View[]{lyLogin, lyRegistro, lyRecuperar, lyHome, lyMenu, lyTelefonos, lyPerfil, lyYapa})
            v.setVisibility(v == panel ? View.VISIBLE : View.GONE);
    }

    private void showMsg(String title, String msg) {
        showMsg(title, msg, null);
    }

    /**
     * aceptar may be null, in which case the button only closes the dialog.
     */
    private void showMsg(String title, String msg, android.content.DialogInterface.OnClickListener aceptar) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("Aceptar", aceptar).show();
    }

    private final Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // On arg1 0 the data carries the token and the config. On failure, the same "token"
            // key carries the error text that is shown.
            btIngresar.setEnabled(true);
            if (msg.arg1 == 0) {
                // commit writes synchronously, so the token is stored before the service is
                // started.
                pref.edit().putString("token", msg.getData().getString("token"))
                        .putString("config", msg.getData().getString("config")).commit();
                startRenlaNoService();
            } else {
                showMsg("Ingreso", msg.getData().getString("token"));
            }
        }
    };

    private final Handler registroHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            btRegistrar.setEnabled(true);
            // Success returns to the login form, and the server's message is shown either way.
            if (msg.arg1 == 0)
                showPanel(lyLogin);
            showMsg("Registro", msg.getData().getString("msg"));
        }
    };

    private final Handler recuperaHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            btRecuperar.setEnabled(true);
            if (msg.arg1 == 0)
                showPanel(lyLogin);
            showMsg("Recuperar clave", msg.getData().getString("msg"));
        }
    };

    /**
     * The intent carries resultReceiver so the service can send commands back. From Android O on,
     * it is started as a foreground service. Binding as well gives direct access to its fields
     * through LocalBinder.
     */
    private void startRenlaNoService() {
        intent = new Intent(this, RenlaNoService.class);
        intent.putExtra("receiver", resultReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the service's work and unbinds. serviceReference still points at it, which
     * cerrarSesion needs to erase the photo afterwards.
     */
    private void stopRenlaNoService() {
        serviceReference.stopRuning();
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    private void cerrarSesion() {
        stopRenlaNoService();
        // With the token removed, the next launch shows the login form instead of starting the
        // service.
        pref.edit().remove("token").commit();
        serviceReference.cliente.eraseFoto();
        showPanel(lyLogin);
    }

    /**
     * Commands that check a result read serviceReference.response, where code 1 means success and
     * msg is the text to show. Unknown commands are ignored.
     */
    void parseCommand(String command, String title, String msg) {
        switch (command) {
            case "logged":
                onLogged();
                break;
            case "cargarvehiculoscercanos":
                dibujarVehiculos();
                break;
            case "geocarcerca":
                // title carries the vehicle index as text.
                moverVehiculo(Integer.parseInt(title));
                break;
            case "solicitarservicio":
                if (serviceReference.response.code == 1)
                    esperarOfertas();
                else {
                    // On failure the button is re-enabled so the user can retry.
                    btSolicitar.setEnabled(true);
                    showMsg("Solicitud", serviceReference.response.msg);
                }
                break;
            case "sinvehiculo":
                nuevaSolicitud();
                showMsg("Solicitud", "Sin vehículos");
                break;
            case "cancelarservicio":
                // With nothing left, the request form returns. With only rides in progress, the
                // first one is shown. A request still pending leaves the panels as they are.
                if (serviceReference.nuevaSolicitud == null && serviceReference.enProceso.isEmpty())
                    nuevaSolicitud();
                else if (serviceReference.nuevaSolicitud == null) {
                    serviceReference.posenproceso = 0;
                    showEnProceso();
                }
                showMsg("Cancelación", serviceReference.response.msg);
                break;
            case "ofertadelconductor":
                ofertasAdapter.notifyDataSetChanged();
                break;
            case "subiroferta":
                showMsg("Oferta", serviceReference.response.msg);
                break;
            case "solicitudaceptada0":
            case "solicitudaceptada1":
                // Both acceptance variants are handled the same way.
                if (serviceReference.response.code == 1)
                    showEnProceso();
                else
                    showMsg("Solicitud", serviceReference.response.msg);
                break;
            case "loginerror":
                // The stored token was refused: back to the form.
                stopRenlaNoService();
                pref.edit().remove("token").commit();
                showPanel(lyLogin);
                showMsg("Ingreso", serviceReference.response.msg);
                break;
            case "geocliente":
                // Only the taxi of the shown ride is moved.
                moverTaxi(solicitudActual().taxi);
                break;
            case "llegue":
            case "taximetroiniciado":
                showEnProceso();
                break;
            case "serviciocancelado":
                // Same panel choice as after the user's own cancellation, without a pending
                // request to keep.
                if (serviceReference.enProceso.isEmpty())
                    nuevaSolicitud();
                else {
                    serviceReference.posenproceso = 0;
                    showEnProceso();
                }
                showMsg("Servicio", serviceReference.response.msg);
                break;
            case "muestraenproceso":
                closeFragment();
                // title carries the index of the ride to show.
                serviceReference.posenproceso = Integer.parseInt(title);
                showEnProceso();
                break;
            case "gohome":
                closeFragment();
                break;
            case "serviciocompletado":
                showFin();
                break;
            case "pagadaenefectivocliente":
            case "pagarcontarjeta":
            case "verificarpago":
                // On success, the dialog's Aceptar runs pagado, which removes the ride and asks
                // for a rating; on failure only the message is shown.
                if (serviceReference.response.code == 1)
                    showMsg("Pago", serviceReference.response.msg, new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            pagado();
                        }
                    });
                else
                    showMsg("Pago", serviceReference.response.msg);
                break;
            case "makepayment":
                closeFragment();
                serviceReference.makingpayment = false;
                // The card fragment's result arrives in title as JSON. Its CARD_TOKEN plus the
                // ride id saved in response.idsolicitudToPay make the pagarcontarjeta pack, whose
                // answer is handled by the payment case above.
                JSONObject pago = idsolicitudJson(serviceReference.response.idsolicitudToPay);
                try {
                    pago.put("token", new JSONObject(title).getString("CARD_TOKEN"));
                } catch (Exception ex) {}
                serviceReference.client.sendPack("pagarcontarjeta", pago);
                break;
            case "payphonefailedpayment":
                showMsg(title, msg);
                break;
            case "showWaitMsg":
                // Only one wait dialog is kept; a new one replaces the old. The user can't dismiss
                // it; only "dismis" closes it.
                if (waitDialog != null) waitDialog.dismiss();
                waitDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).show();
                break;
            case "dismis":
                if (waitDialog != null) waitDialog.dismiss();
                waitDialog = null;
                break;
            case "calificarconductorhistorial":
                // Rates the history entry at poshistorial.
                calificar(serviceReference.historial.get(serviceReference.poshistorial).idsolicitud);
                break;
            case "evaluarservicio":
                // With newDriverCalification set, a confirmed rating is copied into the history
                // row at poshistorial and the history fragment is refreshed. The flag is cleared
                // on every answer.
                if (serviceReference.response.code == 1 && serviceReference.newDriverCalification) {
                    serviceReference.historial.get(serviceReference.poshistorial).evaluacion = evaluacion;
                    ((FHistorialFragment) fragmentActual).updateDetalles();
                }
                serviceReference.newDriverCalification = false;
                showMsg("Calificación", serviceReference.response.msg);
                break;
            case "alerta":
                showMsg("Alerta", serviceReference.response.msg);
                break;
            case "startplay":
                findViewById(R.id.textViewReproduciendo).setVisibility(View.VISIBLE);
                break;
            case "stopplay":
                findViewById(R.id.textViewReproduciendo).setVisibility(View.GONE);
                break;
            case "historialdesolicitudes":
                if (serviceReference.response.code == 1)
                    openFragment(new FHistorialFragment());
                else
                    showMsg("Historial", serviceReference.response.msg);
                break;
            case "detallehistorialdesolicitud":
                // Closes the wait dialog first, then refreshes the fragment on success.
                parseCommand("dismis", null, null);
                if (serviceReference.response.code == 1)
                    ((FHistorialFragment) fragmentActual).updateDetalles();
                break;
            case "newcardfavorita":
                // title carries the card's last digits.
                confirmar("Tarjetas", "¿Usar la tarjeta terminada en " + title + " como favorita?", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        ((FListCardFragment) fragmentActual).updateFavorita();
                    }
                });
                break;
            case "confirmdeletecard":
                confirmar("Tarjetas", "¿Desea eliminar la tarjeta?", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        ((FListCardFragment) fragmentActual).deleteCard();
                    }
                });
                break;
            case "eliminartarjeta":
            case "payphoneaddcard":
            case "payphonecardexist":
                // These card results show their message. Aceptar reopens a fresh card list if the
                // card list is still the open fragment.
                showMsg(title, msg, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (fragmentActual instanceof FListCardFragment)
                            openFragment(new FListCardFragment());
                    }
                });
                break;
            case "uploadfin":
                showMsg("Perfil", serviceReference.response.msg);
                mostrarPerfil();
                tvNombreCliente.setText(serviceReference.cliente.nombreapellidos);
                break;
            case "fotoready":
                closeFragment();
                // Shows the new photo before it is saved; guardarPerfil uploads it.
                ivPerfilFoto.setImageBitmap(serviceReference.cliente.newFoto);
                break;
            case "recargaryapa":
            case "pasaryapa":
                showMsg("Yapa", serviceReference.response.msg);
                break;
            case "buscarclientepormovil":
                if (serviceReference.response.code != 1) {
                    showMsg("Yapa", serviceReference.response.msg);
                    break;
                }
                // The amount is read when the lookup answer arrives and shown as typed, together
                // with the recipient name the service found.
                final String valor = ((EditText) findViewById(R.id.editTextYapaValor)).getText().toString();
                confirmar("Yapa", "¿Pasar $" + valor + " de yapa a " + serviceReference.nombreClienteDestinoYapa + "?",
                        new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        JSONObject json = new JSONObject();
                        try {
                            json.put("idcliente", serviceReference.cliente.idcliente);
                            json.put("idclientedestino", serviceReference.idClienteDestinoYapa);
                            json.put("valor", Double.parseDouble(valor));
                        } catch (Exception ex) {}
                        serviceReference.client.sendPack("pasaryapa", json);
                    }
                });
                break;
            case "actualizaryapa":
                // Refreshes the balance after the service has updated cliente.yapa.
                tvYapaSaldo.setText(String.format(Locale.US, "Saldo de yapa: $%.2f", serviceReference.cliente.yapa));
                break;
            case "errorconexion":
                showMsg("Conexión", "Error de conexión");
                break;
            case "errorenvio":
                showMsg("Conexión", "Error de envío");
                break;
            case "sendtoback":
                // Sends the whole task to the background instead of finishing the activity.
                moveTaskToBack(true);
                break;
        }
    }
}
