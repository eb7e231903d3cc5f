package com.renlano;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * The only activity. It signs in, starts and binds RenlaNoService and shows the screens that the
 * service's commands ask for. Commands arrive through resultReceiver as {"command","title","msg"};
 * the result of each one is read from serviceReference.response.
 */
public class MainActivity extends AppCompatActivity {

    static RenlaNoService serviceReference;
    static Intent intent;

    private SharedPreferences pref;
    private boolean bound = false;
    private View lyLogin, lyRegistro, lyRecuperar, lyHome, lyMenu;
    private EditText etUsuario, etClave, etRegNombre, etRegMovil, etRegEmail, etRegClave, etRegReferido, etRecMovil;
    private Button btIngresar, btRegistrar, btRecuperar;
    private TextView tvNombreCliente;

    private ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String command = "", title = null, msg = null;
            try {
                JSONObject json = new JSONObject(resultData.getString("pack"));
                command = json.getString("command");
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
            serviceReference = ((RenlaNoService.LocalBinder) service).getService();
            bound = true;
            // A service that signed in before this activity existed won't send "logged" again.
            if (serviceReference.ready)
                parseCommand("logged", null, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences("appPreferences", Context.MODE_PRIVATE);

        lyLogin = findViewById(R.id.layoutLogin);
        lyRegistro = findViewById(R.id.layoutRegistro);
        lyRecuperar = findViewById(R.id.layoutRecuperar);
        lyHome = findViewById(R.id.layoutHome);
        lyMenu = findViewById(R.id.layoutMenu);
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
                btIngresar.setEnabled(false);
                new CAutenticationHelper(MainActivity.this, etUsuario.getText().toString(), etClave.getText().toString(),
                        pref.getString("fireCloudToken", ""), loginHandler);
            }
        });
        btRegistrar = findViewById(R.id.buttonRegistrar);
        btRegistrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                btRecuperar.setEnabled(false);
                new CRecuperaClaveHelper(MainActivity.this, etRecMovil.getText().toString(), recuperaHandler);
            }
        });
        findViewById(R.id.textViewIrRegistro).setOnClickListener(showOnClick(lyRegistro));
        findViewById(R.id.textViewIrRecuperar).setOnClickListener(showOnClick(lyRecuperar));
        findViewById(R.id.textViewRegVolver).setOnClickListener(showOnClick(lyLogin));
        findViewById(R.id.textViewRecVolver).setOnClickListener(showOnClick(lyLogin));
        findViewById(R.id.textViewMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lyMenu.setVisibility(lyMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        findViewById(R.id.textViewMenuCerrarSesion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarSesion();
            }
        });

        // A stored token skips the form.
        if (pref.getString("token", null) != null)
            startRenlaNoService();
        else
            showPanel(lyLogin);
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    private View.OnClickListener showOnClick(final View panel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel(panel);
            }
        };
    }

    private void showPanel(View panel) {
        for (View v : new View[]{lyLogin, lyRegistro, lyRecuperar, lyHome, lyMenu})
            v.setVisibility(v == panel ? View.VISIBLE : View.GONE);
    }

    private void showMsg(String title, String msg) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(msg).setPositiveButton("Aceptar", null).show();
    }

    private final Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            btIngresar.setEnabled(true);
            if (msg.arg1 == 0) {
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

    private void startRenlaNoService() {
        intent = new Intent(this, RenlaNoService.class);
        intent.putExtra("receiver", resultReceiver);
        if (Build.VERSION.SDK_INT >= 26)
            startForegroundService(intent);
        else
            startService(intent);
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void stopRenlaNoService() {
        serviceReference.stopRuning();
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    private void cerrarSesion() {
        stopRenlaNoService();
        pref.edit().remove("token").commit();
        serviceReference.cliente.eraseFoto();
        showPanel(lyLogin);
    }

    void parseCommand(String command, String title, String msg) {
        switch (command) {
            case "logged":
                tvNombreCliente.setText(serviceReference.cliente.nombreapellidos);
                showPanel(lyHome);
                break;
            case "loginerror":
                // The stored token was refused: back to the form.
                stopRenlaNoService();
                pref.edit().remove("token").commit();
                showPanel(lyLogin);
                showMsg("Ingreso", serviceReference.response.msg);
                break;
            case "errorconexion":
                showMsg("Conexión", "Error de conexión");
                break;
            case "errorenvio":
                showMsg("Conexión", "Error de envío");
                break;
            case "sendtoback":
                moveTaskToBack(true);
                break;
        }
    }
}
