/*
 * Drives the main screen of a vehicle diagnostic app. It logs the user in by username, looks up a
 * fault (DTC) code on a server and shows its sheets as HTML, starts the ModuloBt service that
 * reads fault codes for a plate, opens the stored history and can wipe the app's data. All button
 * and menu listeners are wired in onCreate. A lookup runs Get_DTC_Code on a worker thread, which
 * fills DTC_code and DTC_Full_List, then Show_DTC_detail pages through the first code's sheets
 * using the shared index_sheet and sheet_length. Location runs as a chain: setUpGClient connects,
 * onConnected calls checkPermissions, which either calls getMyLocation directly or asks for the
 * permission and lets onRequestPermissionsResult call it.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Costanti.SHOW_PERIOD;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Play services connection and location callbacks itself, so this same instance is
 * passed as listener both to the GoogleApiClient builder and to requestLocationUpdates.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Codes from the last successful lookup, one per key of ERROR_FULL in the order
     * JSONObject.names() gives them; only element 0 is used, as the title of the detail dialog.
     */
    private String DTC_code[];
    /**
     * Scratch grid for the code being parsed: one row per sheet, four columns. Each finished grid
     * is added to DTC_Full_List, so after parsing this field only points at the last code's grid.
     */
    private String DTC_Full_Description[][];
    /**
     * One sheet grid per code from the last lookup, cleared at the start of each parse; the search
     * listener and Show_DTC_detail read only element 0.
     */
    private ArrayList<String[][]> DTC_Full_List;
    /**
     * Created with this activity as its context while the fields are initialized, before onCreate
     * runs; holds the username, plate, engine code, service command and log flags between runs.
     */
    private Preferences mPrefer = new Preferences(this);
    /**
     * Static handle to the live instance, set in onCreate, so code holding no reference to the
     * activity can still reach it.
     */
    public static Activity MainActivity ;
    private ImageView menu,log_dtc;
    /**
     * Request code passed to startResolutionForResult when the location settings need a change.
     */
    private final static int REQUEST_CHECK_SETTINGS_GPS = 0x1;
    private EditText dtc_text;
    private TextView start_button,search_button,User,Version;
    /**
     * Plate field; public static, so it can be read without an instance of this activity.
     */
    public static EditText targa_text;


    /**
     * Cached builder for the waiting dialog, filled once by getDialogProgressBar and reused on
     * later calls.
     */
    private AlertDialog.Builder builder;
    /**
     * Waiting dialog built once in onCreate, shown when the reading service is started, and
     * dismissed in onDestroy if still open; static, so it can be reached without an instance.
     */
    public  static  AlertDialog progressDialog;
    private ToastHandler mToastHandler = new ToastHandler(this);
    private GoogleApiClient googleApiClient;
    private Location mylocation;
    /**
     * Request code for the fine location permission request, matched again in
     * onRequestPermissionsResult.
     */
    private final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 0x2;
    /**
     * Zero-based index of the sheet on screen and the sheet count of the first code, shared by the
     * back and next listeners of Show_DTC_detail.
     */
    private int index_sheet=0,sheet_length;

    /**
     * Sets up the layout, keeps the screen on, starts the location client, asks for Bluetooth to
     * be on and wires every listener. The toolbar is set as the action bar but hidden, and the
     * menu icon opens a popup in its place.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById (R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setVisibility(View.GONE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //Hold the screen on
        // The connection starts here; onConnected then drives the permission and location steps.
        setUpGClient();
        // Turns Bluetooth on if it is off; the returned result is not checked here.
        setBluetooth(true);
        MainActivity = this;
        menu = findViewById(R.id.menu_toolbar);
        dtc_text = findViewById(R.id.dtc_text);
        targa_text = findViewById(R.id.targa_text);
        start_button = findViewById(R.id.start_button);
        search_button = findViewById(R.id.dtc_search_button);
        User = findViewById(R.id.user);
        Version = findViewById(R.id.version);
        log_dtc = findViewById (R.id.log_dtc);
        // Shows whatever Preferences holds under USERNAME, which the login flow below overwrites
        // on success.
        User.setText("Utente: "+mPrefer.get("USERNAME"));
        Version.setText("Versione: "+getResources().getString(R.string.versionName));
        // Built once and kept, so the same dialog object is shown again on each start of a
        // reading.
        progressDialog = getDialogProgressBar().create();
        DTC_Full_List=new ArrayList<>();

        //POPUP MENU OPTIONS ATTIVAZIONE//////////////////////////////////
        menu.setOnClickListener(v -> {
            Log.i("CELESTE-DIAGNOSTIC-LOG","Menu Clicked");
            PopupMenu popup = new PopupMenu(this, v);
            popup.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
            // Reaches a hidden field and an internal method through reflection; if either lookup
            // fails, the error is logged and the menu still opens, only without icons.
            try {
                // Force the popup to show item icons
                Field field = popup.getClass().getDeclaredField("mPopup");
                field.setAccessible(true);
                Object menuPopupHelper = field.get(popup);
                Method setForceIcons = Class.forName("com.android.internal.view.menu.MenuPopupHelper")
                        .getDeclaredMethod("setForceShowIcon", boolean.class);
                setForceIcons.setAccessible(true);
                setForceIcons.invoke(menuPopupHelper, true);
            } catch (Exception e) {
                Log.e("CELESTE-DIAGNOSTIC-LOG", "Error PopUPMenu: " + e.toString());
            }
            popup.show();
            popup.setOnMenuItemClickListener(item -> {
                switch (item.getItemId ()) {
                    case R.id.action_account:
                    {
                        // Login runs through two dialogs: the first asks for the username, the
                        // second shows it again for confirmation, and only that second OK sends
                        // the request.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                        LayoutInflater inflater = getLayoutInflater();
                        final View dialogView = inflater.inflate(R.layout.user_code_dialog, null);
                        alertDialogBuilder.setView(dialogView);
                        TextView first_text = dialogView.findViewById(R.id.first_text);
                        final EditText first_edit_text = dialogView.findViewById(R.id.first_edit_text);
                        first_text.setText("Inserisci la tua USERNAME, che trovi nella scheda clienti all'interno della valigetta, la stessa utilizzata per entrare nel CELESTELAB");
                        first_edit_text.setHint("UserName");
                        alertDialogBuilder.setPositiveButton("OK",
                                (usernameDialog, id) -> {
                                    usernameDialog.dismiss();
                                    AlertDialog.Builder confirmDialogBuilder = new AlertDialog.Builder(this);
                                    LayoutInflater confirmInflater = getLayoutInflater();
                                    final View confirmView = confirmInflater.inflate(R.layout.user_code_dialog, null);
                                    confirmDialogBuilder.setView(confirmView);
                                    TextView confirm_text = confirmView.findViewById(R.id.first_text);
                                    final EditText confirm_edit_text = confirmView.findViewById(R.id.first_edit_text);
                                    // Prefills the confirm field with the first entry, so the user
                                    // can still correct it before sending.
                                    confirm_edit_text.setText(first_edit_text.getText().toString());
                                    confirm_text.setText("Conferma la tua Username");
                                    //SE FEEDBACK CLICK BTN OK EFFETTUA OPERAZIONE LOGIN !!!
                                    confirmDialogBuilder.setPositiveButton("OK",
                                            (confirmDialog, confirmId) -> {
                                                confirmDialog.dismiss();
                                                // Reads the code from the confirm field, not the
                                                // first one, so an edit made while confirming is
                                                // what gets checked and saved.
                                                String clientcode = confirm_edit_text.getText().toString();
                                                Log.i("CELESTE-DIAGNOSTIC-LOG", "Client Code: " + clientcode);
                                                // Uri.encode escapes spaces and reserved characters,
                                                // so a code typed as "ab c" is sent as "ab%20c".
                                                String url = Costanti.url_user + Uri.encode(clientcode);
                                                // The answer is handled in onPostExecute, which runs on the UI
                                                // thread once the request is done, so the screen does not wait
                                                // for the network.
                                                new Gethttpsdata() {
                                                    @Override
                                                    protected void onPostExecute(String result_https) {
                                                        try {
                                                            Log.i("CELESTE-DIAGNOSTIC-LOG", "Result https request: " + result_https);
                                                            // Any answer whose text contains "true" anywhere
                                                            // counts as a valid login. If the answer is null,
                                                            // contains throws and the catch below runs.
                                                            if (result_https.contains("true")) {
                                                                // The username is saved before the success dialog
                                                                // appears, so it persists even if that dialog never
                                                                // gets its OK.
                                                                mPrefer.set("USERNAME", clientcode);
                                                                User.setText("Utente: "+mPrefer.get("USERNAME"));
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                                builder.setPositiveButton("OK",
                                                                        (successDialog, successId) -> mToastHandler.showToast("UserName: " + clientcode, SHOW_PERIOD));
                                                                AlertDialog alert = builder.create();
                                                                alert.setMessage("LOGIN EFFETTUATO CON SUCCESSO");
                                                                // requestWindowFeature has to be called before the
                                                                // window content is set, so it comes after create
                                                                // but before show.
                                                                alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                                                alert.setIcon(R.mipmap.ic_launcher);
                                                                alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                                                                alert.show();
                                                            } else {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                                                builder.setPositiveButton("OK",
                                                                        (errorDialog, errorId) ->
                                                                                mToastHandler.showToast("UserName non valida", SHOW_PERIOD));
                                                                AlertDialog alert = builder.create();
                                                                alert.setMessage("USERNAME ERRATA");
                                                                alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                                                alert.setIcon(R.mipmap.ic_launcher);
                                                                alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                                                                alert.show();
                                                            }

                                                        } catch (Exception e) {
                                                            Log.e("CELESTE-DIAGNOSTIC-LOG", "Error Login: " + e.toString());
                                                            mToastHandler.showToast("Errore i Connessione", SHOW_PERIOD);
                                                            // A failure while handling the answer closes the
                                                            // whole activity, not just the dialog.
                                                            finish();
                                                        }
                                                    }
                                                }.execute(url);
                                            });

                                    // NO closes the confirm dialog with nothing sent and nothing
                                    // saved.
                                    confirmDialogBuilder.setNegativeButton("NO",
                                            (cancelDialog, cancelId) -> {
                                                cancelDialog.dismiss();
                                                mToastHandler.showToast("Operazione Annullata", SHOW_PERIOD);
                                            });
                                    AlertDialog confirmAlert = confirmDialogBuilder.create();
                                    // Neither the back key nor a touch outside closes it, so the
                                    // dialog ends only through OK or NO.
                                    confirmAlert.setCancelable(false);
                                    confirmAlert.setCanceledOnTouchOutside(false);
                                    confirmAlert.setTitle("Credenziali Cliente");
                                    // Opens the soft keyboard together with the dialog, since the
                                    // user is expected to type at once.
                                    confirmAlert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    confirmAlert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                    confirmAlert.setIcon(R.drawable.icon);
                                    confirmAlert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
                                    confirmAlert.show();
                                });
                        // NO on the first dialog cancels the whole login before any request.
                        alertDialogBuilder.setNegativeButton("NO",
                                (dialog, id) -> {
                                    dialog.dismiss();
                                    mToastHandler.showToast("Operazione Annullata", SHOW_PERIOD);
                                });
                        AlertDialog alert = alertDialogBuilder.create();
                        alert.setCancelable(false);
                        alert.setCanceledOnTouchOutside(false);
                        alert.setTitle("Credenziali Cliente");
                        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                        alert.setIcon(R.drawable.icon);
                        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
                        alert.show();
                        break;
                    }
                    case R.id.action_erase:
                    {
                        // Reset asks first, then shows a progress dialog for five seconds before
                        // clearing all the app's data.
                        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(this);
                        alert.setIcon(R.mipmap.ic_launcher);
                        LayoutInflater inflater = getLayoutInflater();
                        View alertLayout = inflater.inflate(R.layout.alert_dialog, null);
                        alert.setView(alertLayout);
                        TextView textMsg = alertLayout.findViewById(R.id.textmsg);
                        textMsg.setText("Vuoi Ripristinare i Dati Applicazione");
                        // Created on the UI thread that runs this listener, so the delayed clear
                        // also runs on the UI thread.
                        Handler handler = new Handler();
                        alert.setPositiveButton("OK", (dialog, which) -> {
                            ProgressDialog progDialog = new ProgressDialog(this);
                            progDialog.setMessage("Attendere Operazione Ripristino...");
                            progDialog.show();
                            progDialog.setCancelable(false);
                            // postAtTime takes an uptime instant, so adding 5000 ms to
                            // SystemClock.uptimeMillis() delays the clear by five seconds from the
                            // OK press.
                            handler.postAtTime(() -> {
                                    progDialog.dismiss();
                                    // From KitKat on, clearApplicationUserData wipes the data and
                                    // the system ends the app's process; older systems fall back
                                    // to deleteAppData.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                                    {
                                        ((ActivityManager) getApplication().getSystemService(ACTIVITY_SERVICE)).clearApplicationUserData();
                                    } else
                                    {
                                        deleteAppData();
                                    }
                                }, SystemClock.uptimeMillis() + 5000);
                        });
                        alert.setNegativeButton("NO",
                                (dialog, id) -> {
                                    mToastHandler.showToast("OPERAZIONE ANNULLATA", SHOW_PERIOD);
                                    dialog.cancel();
                                });

                        androidx.appcompat.app.AlertDialog dialog = alert.create();
                        dialog.setTitle("Ripristino Applicazione");
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                        dialog.setIcon(R.mipmap.ic_launcher);
                        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                        dialog.show();
                        break;
                    }
                    default:
                        return false;
                }
                return true;
            });
        });

        //SEARCH BUTTON CLICK LISTENER ////////////////////////////
        search_button.setOnClickListener(v -> {
            // The only check is length: "P030" is refused with a toast, while "P0301" or any
            // longer text goes to the server unchanged.
            String DTC = dtc_text.getText().toString();
            Log.i("CELESTE-DIAGNOSTIC-LOG","DTC: "+DTC);
            if (DTC.length()<5){
                mToastHandler.showToast("Inserire un codice DTC valido", SHOW_PERIOD);
            }else {
                // A false result covers every failure in Get_DTC_Code: network errors, bad JSON,
                // an empty ERROR_FULL object and rows with too many fields all end up showing the
                // same connection toast.
                // Get_DTC_Code waits for the server, so it runs off the UI thread, as DTCActivity's
                // Save does, and the answer is shown back on the UI thread.
                new Thread(() -> {
                    boolean found = Get_DTC_Code(DTC);
                    runOnUiThread(() -> {
                        if (found) {
                            // Only the first code's grid and its first row are shown at first; a
                            // reply holding several codes still opens on code 0.
                            String[][] DTC_description = DTC_Full_List.get(0);
                            // A sheet without its fourth field has no specs to show.
                            String specs= (DTC_description[0][3] != null ? DTC_description[0][3] : "");
                            // A literal replace, not a regex: it turns the JSON escaped slash
                            // (backslash, slash) into a plain slash.
                            specs = specs.replace("\\/","/");
                            // replaceAll reads its first argument as a regex, but these label
                            // patterns hold no special characters, so each label span is matched
                            // as plain text and restyled as a bold red heading.
                            specs = specs.replaceAll("<span>Marca</span>","<span style=\"font-weight: bold; font-size:18px; color:red; \">Marca:</span><br>");
                            specs = specs.replaceAll("<span>Modello</span>","<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Modello:</span><br>");
                            specs = specs.replaceAll("<span>Cilindrata</span>","<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Cilindrata:</span><br>");
                            specs = specs.replaceAll("<span>Anno</span>","<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Anno:</span><br>");

                            // Each section opens with its own red heading followed by the raw
                            // column text; column 0 holds the description.
                            String temp = "<br><br><span style=\"font-weight: bold; font-size:18px; color:#F00; \">Descrizione: </span><br>"+DTC_description[0][0];
                            temp=temp.replace("\\/","/");
                            // Pushes numbered items onto their own lines: "<span>1 Check" becomes
                            // "<span><br><br>1 Check".
                            temp = temp.replaceAll("<span>1","<span><br><br>1");
                            temp = temp.replaceAll("<span>2","<span><br><br>2");
                            temp = temp.replaceAll("<span>3","<span><br><br>3");
                            temp = temp.replaceAll("<span>4","<span><br><br>4");
                            temp = temp.replaceAll("<span>5","<span><br><br>5");
                            temp = temp.replaceAll("<span>6","<span><br><br>6");
                            temp = temp.replaceAll("<span>7","<span><br><br>7");
                            temp = temp.replaceAll("<span>8","<span><br><br>8");
                            temp = temp.replaceAll("<span>9","<span><br><br>9");
                            temp = temp.replaceAll("<span>10","<span><br><br>10");
                            temp = temp.replaceAll("<span>nota:","<span><br><br>nota:");
                            // Drops bare img tags only; a tag with attributes, such as one with a
                            // src, does not match and stays in the HTML.
                            temp = temp.replaceAll("<img>","");
                            // Breaks the line before an arrow that follows a tag: "</b>> step"
                            // becomes "</b><br>> step".
                            temp = temp.replaceAll(">> ","><br>> ");

                            // Column 1 holds the problem text and gets the same cleanup as the
                            // description.
                            String temp1 = "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Problema: </span><br>"+DTC_description[0][1];
                            temp1=temp1.replace("\\/","/");
                            temp1 = temp1.replaceAll("<span>1","<span><br><br>1");
                            temp1 = temp1.replaceAll("<span>2","<span><br><br>2");
                            temp1 = temp1.replaceAll("<span>3","<span><br><br>3");
                            temp1 = temp1.replaceAll("<span>4","<span><br><br>4");
                            temp1 = temp1.replaceAll("<span>5","<span><br><br>5");
                            temp1 = temp1.replaceAll("<span>6","<span><br><br>6");
                            temp1 = temp1.replaceAll("<span>7","<span><br><br>7");
                            temp1 = temp1.replaceAll("<span>8","<span><br><br>8");
                            temp1 = temp1.replaceAll("<span>9","<span><br><br>9");
                            temp1 = temp1.replaceAll("<span>10","<span><br><br>10");
                            temp1 = temp1.replaceAll("<span>nota:","<span><br><br>nota:");
                            temp1 = temp1.replaceAll("<img>","");
                            temp1 = temp1.replaceAll(">> ","><br>> ");
                            Log.i("CELESTE-DIAGNOSTIC-LOG","Temp Problem: "+temp1);
                            temp1=temp1.replace("<img>","");

                            // Column 2 holds the solution and is cleaned the same way.
                            String temp2 = "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Soluzione: </span><br>"+DTC_description[0][2];
                            temp2=temp2.replace("\\/","/");
                            temp2 = temp2.replaceAll("<span>1","<span><br><br>1");
                            temp2 = temp2.replaceAll("<span>2","<span><br><br>2");
                            temp2 = temp2.replaceAll("<span>3","<span><br><br>3");
                            temp2 = temp2.replaceAll("<span>4","<span><br><br>4");
                            temp2 = temp2.replaceAll("<span>5","<span><br><br>5");
                            temp2 = temp2.replaceAll("<span>6","<span><br><br>6");
                            temp2 = temp2.replaceAll("<span>7","<span><br><br>7");
                            temp2 = temp2.replaceAll("<span>8","<span><br><br>8");
                            temp2 = temp2.replaceAll("<span>9","<span><br><br>9");
                            temp2 = temp2.replaceAll("<span>10","<span><br><br>10");
                            temp2 = temp2.replaceAll("<span>nota:","<span><br><br>nota:");
                            temp2 = temp2.replaceAll("<img>","");
                            temp2 = temp2.replaceAll(">> ","><br>> ");
                            // The first page is built as specs, description, problem and solution,
                            // in that order, and titled with the first code.
                            Show_DTC_detail(specs+temp+temp1+temp2,DTC_code[0]);
                        }else mToastHandler.showToast("Connessione al server fallita", SHOW_PERIOD);
                    });
                }).start();
            }
        });

        ////START BUTTON LISTENER ///////////////////////////////////
        start_button.setOnClickListener(v -> {
            // A plate shorter than 7 characters is refused; "AB123CD" has exactly 7 and passes.
            String targa = targa_text.getText().toString();
            Log.i("CELESTE-DIAGNOSTIC-LOG",targa);
            if (targa.length()<7){
                mToastHandler.showToast("Inserire una targa valida", SHOW_PERIOD);
            }else {
                    // Starting a reading takes two dialogs: a checklist that the ignition is on
                    // and the engine off, then the engine code entry.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setPositiveButton("AVANTI",
                            (dialog, id) -> {
                                dialog.dismiss();
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                                LayoutInflater inflater = getLayoutInflater();
                                final View dialogView = inflater.inflate(R.layout.n_engine_dialog, null);
                                alertDialogBuilder.setView(dialogView);
                                TextView first_text = dialogView.findViewById(R.id.first_text);
                                final EditText first_edit_text = dialogView.findViewById(R.id.first_edit_text);
                                first_text.setText("Per informazioni più dettagliate inserisci il codice motore che trovi alla voce \"P5\" del libretto di circolazione.");
                                first_edit_text.setHint("Codice Motore");
                                //SE FEEDBACK CLICK BTN OK EFFETTUA OPERAZIONE!!!
                                alertDialogBuilder.setPositiveButton("AVANTI", (engineDialog, engineId) -> {
                                    String temp = first_edit_text.getText().toString();
                                    // The entry is passed through Costanti.removeNonAlphanumeric
                                    // before it is stored.
                                    String engine_number = Costanti.removeNonAlphanumeric(temp);
                                    // The waiting dialog stays up after this listener returns;
                                    // nothing in this listener closes it again.
                                    progressDialog.show();
                                    // All of these preferences are written before the service is
                                    // started, so they are already in place when it starts.
                                    mPrefer.setbool("LOGSTATUS", false);
                                    mPrefer.set("TARGA",targa);
                                    mPrefer.set("NUMBER_ENGINE",engine_number);
                                    mPrefer.set("BLE_COMMAND","BLE_READ_DTC");
                                    // CLEARDTC is switched off if it was on, so the read starts
                                    // with that flag off.
                                    if (mPrefer.getbool("CLEARDTC")) mPrefer.setbool("CLEARDTC", false);
                                    mPrefer.setbool("LOGSTATUS", false);
                                    Intent intent = new Intent(this, ModuloBt.class);
                                    // Any running instance is stopped first, and a new one is
                                    // started only if ServiceTools no longer reports it as
                                    // running.
                                    stopService(intent);
                                    if (!ServiceTools.isServiceRunning(this,ModuloBt.class)) {
                                            // From Android O, startForegroundService is used, and
                                            // the started service then has to call startForeground
                                            // soon after it starts.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                startForegroundService(intent);
                                            } else {
                                                startService(intent);
                                            }
                                    }
                                });
                                AlertDialog alert = alertDialogBuilder.create();
                                alert.setTitle("INSERISCI IL CODICE MOTORE");
                                alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                                alert.setIcon(R.mipmap.ic_launcher);
                                alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                                alert.show();
                            });
                    builder.setNegativeButton("INDIETRO",
                            (dialog, id) ->
                                    mToastHandler.showToast("Operazione Annullata", SHOW_PERIOD));
                    AlertDialog dialog = builder.create();
                    dialog.setTitle("LETTURA DTC");
                    dialog.setMessage("PER ESEGUIRE QUESTA PROCEDURA ASSICURARSI CHE:\n1) IL QUADRO SIA ACCESO;\n2) IL MOTORE SPENTO;\n\nPREMERE AVANTI PER CONTINUARE.\nPREMERE INDIETRO PER USCIRE.");
                    dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                    dialog.setIcon(R.mipmap.ic_launcher);
                    dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                    dialog.show();
            }
        });

        /////OPEN DTC LOG ACTIVITY ///////////////////////////
        log_dtc.setOnClickListener(v -> {
            // A NUMBERLOG of -1 means no history is stored; any other value opens the list screen.
            if(mPrefer.getint("NUMBERLOG")!=-1){
                Intent in = new Intent(this,DTCListActivity.class);
                startActivity(in);
            }else mToastHandler.showToast("Nessuno Storico Memorizzato", SHOW_PERIOD);
        });

    }
    /**
     * Used before KitKat: runs the pm clear shell command on this package; any error is only
     * printed.
     */
    private void deleteAppData()
    {
        try
        {
            String packageName = getApplicationContext().getPackageName();
            Runtime.getRuntime().exec("pm clear " + packageName);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Waits for the request through get(), so it blocks its caller until the answer arrives, which
     * is why the search listener calls it on a worker thread. On success it rebuilds DTC_code and
     * DTC_Full_List from the ERROR_FULL object and returns true.
     */
    boolean Get_DTC_Code(String INPUT_DTC_CODE) {
        String url = Costanti.url_dtc_get+Uri.encode(INPUT_DTC_CODE);
        Log.i("CELESTE-DIAGNOSTIC-LOG","https request: "+url);
        try {
            // execute starts the request and get() waits for its result; an ExecutionException or
            // InterruptedException returns false.
            String result_https = new Gethttpsdata().execute(url).get();
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Result https request: " + result_https);
            try {
                // The top level of the reply must be a JSON object; any other text throws
                // JSONException and returns false.
                JSONObject obj = new JSONObject(result_https);
                try {
                    // ERROR_FULL maps each code to an array of sheets; a missing key throws inside
                    // this block and returns false.
                    JSONObject jarray = obj.getJSONObject("ERROR_FULL");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Dimension: " + jarray.length());
                    DTC_code = new String[jarray.length()];
                    // The list is cleared only after ERROR_FULL is found, so a reply without that
                    // key leaves the previous results in place.
                    DTC_Full_List.clear();
                    for (int i = 0; i < jarray.names().length(); i++) {
                        DTC_code[i] = (jarray.names().getString(i));
                        JSONArray array = jarray.getJSONArray(jarray.names().getString(i));
                        // A fresh grid for each code: one row per sheet, with four columns that
                        // the display code reads as description, problem, solution and specs.
                        DTC_Full_Description = new String[array.length()][4];

                        for (int j = 0; j < array.length(); j++) {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "Dtc Description[" + j + "]: " + array.getString(j));
                            String Description_Clear = array.getString(j);
                            // Splits on the separators quote-comma-quote, bracket-quote and
                            // quote-bracket. For a sheet text ["d","p","s","x"] the parts are "",
                            // "d", "p", "s", "x": split drops the trailing empty part, and the
                            // leading empty part is why copying starts at k = 1.
                            String[] parti = Description_Clear.split("\",\"|\\[\"|\"\\]");
                            for (int k = 1; k < parti.length; k++) {
                                // Shifts each part back by one. A sheet with only three fields
                                // leaves column 3 null, which the display code turns into an empty
                                // specs block.
                                DTC_Full_Description[j][k - 1] = parti[k];
                            }
                            for (int m = 0; m < DTC_Full_Description[j].length; m++) {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "Dtc Description Item[" + m + "] :" + DTC_Full_Description[j][m]);
                            }
                        }
                        // Stores the finished grid for this code before the next code replaces the
                        // field.
                        DTC_Full_List.add(DTC_Full_Description);
                    }
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "DTC SHEET SIZE: " + DTC_Full_List.size());
                    return true;
                } catch (Exception e) {
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Error Josn Array Parser: " + e.toString());
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows the prepared HTML of sheet 0 in a WebView dialog, with back and next arrows that
     * rebuild the page from DTC_Full_List for the other sheets of the first code.
     */
    private void Show_DTC_detail(String detail,String DTC_Code) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dtc_description, null);
        alertDialogBuilder.setView(dialogView);
        Log.i("CELESTE-DIAGNOSTIC-LOG","MESSAGE HTML: "+detail);
        WebView wv = dialogView.findViewById(R.id.webview);
        TextView Sheets = dialogView.findViewById(R.id.dtc_sheet);
        ImageView back = dialogView.findViewById(R.id.back_button);
        ImageView next = dialogView.findViewById(R.id.next_button);

        // Always the first code's grid, matching the detail text the caller built.
        String[][] DTC_description = DTC_Full_List.get(0);
        // Reset on every call, so each dialog opens on sheet 1 of N, for example "1/3" for three
        // sheets.
        index_sheet=0;
        sheet_length=DTC_description.length;
        Sheets.setText((index_sheet+1)+"/"+sheet_length);
        // With an empty base URL and history URL, the HTML string is rendered as given.
        wv.loadDataWithBaseURL("", detail, "text/html", "UTF-8","");
        // Moves forward one sheet. With 3 sheets at index 2, a press sets the index to 3, fails
        // the bound check and is set back to 2, so the last sheet stays on screen unchanged.
        next.setOnClickListener(v -> {
            index_sheet++;
            Log.i("CELESTE-DIAGNOSTIC-LOG","Index next: "+index_sheet);
            if (index_sheet<=sheet_length-1) {
                Sheets.setText((index_sheet+1) + "/" + sheet_length);
                // Same null guard as on the first page: a sheet without a specs column renders
                // with no specs block.
                String specs1 = (DTC_description[index_sheet][3] != null ? DTC_description[index_sheet][3] : "");
                specs1 = specs1.replace("\\/", "/");
                specs1 = specs1.replaceAll("<span>Marca</span>", "<span style=\"font-weight: bold; font-size:18px; color:red; \">Marca:</span><br>");
                specs1 = specs1.replaceAll("<span>Modello</span>", "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Modello:</span><br>");
                specs1 = specs1.replaceAll("<span>Cilindrata</span>", "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Cilindrata:</span><br>");
                specs1 = specs1.replaceAll("<span>Anno</span>", "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Anno:</span><br>");

                String temp = "<br><br><span style=\"font-weight: bold; font-size:18px; color:#F00; \">Descrizione: </span><br>" + DTC_description[index_sheet][0];
                temp = temp.replace("\\/", "/");
                temp = temp.replaceAll("<span>1", "<span><br><br>1");
                temp = temp.replaceAll("<span>2", "<span><br><br>2");
                temp = temp.replaceAll("<span>3", "<span><br><br>3");
                temp = temp.replaceAll("<span>4", "<span><br><br>4");
                temp = temp.replaceAll("<span>5", "<span><br><br>5");
                temp = temp.replaceAll("<span>6", "<span><br><br>6");
                temp = temp.replaceAll("<span>7", "<span><br><br>7");
                temp = temp.replaceAll("<span>8", "<span><br><br>8");
                temp = temp.replaceAll("<span>9", "<span><br><br>9");
                temp = temp.replaceAll("<span>10", "<span><br><br>10");
                temp = temp.replaceAll("<span>nota:", "<span><br><br>nota:");
                temp = temp.replaceAll("<img>", "");
                temp = temp.replaceAll(">> ", "><br>> ");

                String temp1 = "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Problema: </span><br>" + DTC_description[index_sheet][1];
                temp1 = temp1.replace("\\/", "/");
                temp1 = temp1.replaceAll("<span>1", "<span><br><br>1");
                temp1 = temp1.replaceAll("<span>2", "<span><br><br>2");
                temp1 = temp1.replaceAll("<span>3", "<span><br><br>3");
                temp1 = temp1.replaceAll("<span>4", "<span><br><br>4");
                temp1 = temp1.replaceAll("<span>5", "<span><br><br>5");
                temp1 = temp1.replaceAll("<span>6", "<span><br><br>6");
                temp1 = temp1.replaceAll("<span>7", "<span><br><br>7");
                temp1 = temp1.replaceAll("<span>8", "<span><br><br>8");
                temp1 = temp1.replaceAll("<span>9", "<span><br><br>9");
                temp1 = temp1.replaceAll("<span>10", "<span><br><br>10");
                temp1 = temp1.replaceAll("<span>nota:", "<span><br><br>nota:");
                temp1 = temp1.replaceAll("<img>", "");
                temp1 = temp1.replaceAll(">> ", "><br>> ");
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Temp Problem: " + temp1);
                temp1 = temp1.replace("<img>", "");

                String temp2 = "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Soluzione: </span><br>" + DTC_description[index_sheet][2];
                temp2 = temp2.replace("\\/", "/");
                temp2 = temp2.replaceAll("<span>1", "<span><br><br>1");
                temp2 = temp2.replaceAll("<span>2", "<span><br><br>2");
                temp2 = temp2.replaceAll("<span>3", "<span><br><br>3");
                temp2 = temp2.replaceAll("<span>4", "<span><br><br>4");
                temp2 = temp2.replaceAll("<span>5", "<span><br><br>5");
                temp2 = temp2.replaceAll("<span>6", "<span><br><br>6");
                temp2 = temp2.replaceAll("<span>7", "<span><br><br>7");
                temp2 = temp2.replaceAll("<span>8", "<span><br><br>8");
                temp2 = temp2.replaceAll("<span>9", "<span><br><br>9");
                temp2 = temp2.replaceAll("<span>10", "<span><br><br>10");
                temp2 = temp2.replaceAll("<span>nota:", "<span><br><br>nota:");
                temp2 = temp2.replaceAll("<img>", "");
                temp2 = temp2.replaceAll(">> ", "><br>> ");
                // Paged views show the specs column followed by the description, the problem and
                // the solution.
                wv.loadDataWithBaseURL("", specs1+temp+temp1+temp2, "text/html", "UTF-8", "");
            }else {
                index_sheet=sheet_length-1;
            }
            });
        // Moves back one sheet; at index 0 a press gives -1, which is set back to 0 with no
        // redraw.
        back.setOnClickListener(v -> {
            index_sheet--;
            Log.i("CELESTE-DIAGNOSTIC-LOG","Index back: "+index_sheet);
            if (index_sheet>=0) {
                Sheets.setText((index_sheet+1) + "/" + sheet_length);
                String specs1 = (DTC_description[index_sheet][3] != null ? DTC_description[index_sheet][3] : "");
                specs1 = specs1.replace("\\/", "/");
                specs1 = specs1.replaceAll("<span>Marca</span>", "<span style=\"font-weight: bold; font-size:18px; color:red; \">Marca:</span><br>");
                specs1 = specs1.replaceAll("<span>Modello</span>", "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Modello:</span><br>");
                specs1 = specs1.replaceAll("<span>Cilindrata</span>", "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Cilindrata:</span><br>");
                specs1 = specs1.replaceAll("<span>Anno</span>", "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Anno:</span><br>");

                String temp = "<br><br><span style=\"font-weight: bold; font-size:18px; color:#F00; \">Descrizione: </span><br>" + DTC_description[index_sheet][0];
                temp = temp.replace("\\/", "/");
                temp = temp.replaceAll("<span>1", "<span><br><br>1");
                temp = temp.replaceAll("<span>2", "<span><br><br>2");
                temp = temp.replaceAll("<span>3", "<span><br><br>3");
                temp = temp.replaceAll("<span>4", "<span><br><br>4");
                temp = temp.replaceAll("<span>5", "<span><br><br>5");
                temp = temp.replaceAll("<span>6", "<span><br><br>6");
                temp = temp.replaceAll("<span>7", "<span><br><br>7");
                temp = temp.replaceAll("<span>8", "<span><br><br>8");
                temp = temp.replaceAll("<span>9", "<span><br><br>9");
                temp = temp.replaceAll("<span>10", "<span><br><br>10");
                temp = temp.replaceAll("<span>nota:", "<span><br><br>nota:");
                temp = temp.replaceAll("<img>", "");
                temp = temp.replaceAll(">> ", "><br>> ");

                String temp1 = "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Problema: </span><br>" + DTC_description[index_sheet][1];
                temp1 = temp1.replace("\\/", "/");
                temp1 = temp1.replaceAll("<span>1", "<span><br><br>1");
                temp1 = temp1.replaceAll("<span>2", "<span><br><br>2");
                temp1 = temp1.replaceAll("<span>3", "<span><br><br>3");
                temp1 = temp1.replaceAll("<span>4", "<span><br><br>4");
                temp1 = temp1.replaceAll("<span>5", "<span><br><br>5");
                temp1 = temp1.replaceAll("<span>6", "<span><br><br>6");
                temp1 = temp1.replaceAll("<span>7", "<span><br><br>7");
                temp1 = temp1.replaceAll("<span>8", "<span><br><br>8");
                temp1 = temp1.replaceAll("<span>9", "<span><br><br>9");
                temp1 = temp1.replaceAll("<span>10", "<span><br><br>10");
                temp1 = temp1.replaceAll("<span>nota:", "<span><br><br>nota:");
                temp1 = temp1.replaceAll("<img>", "");
                temp1 = temp1.replaceAll(">> ", "><br>> ");
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Temp Problem: " + temp1);
                temp1 = temp1.replace("<img>", "");

                String temp2 = "<br><br><span style=\"font-weight: bold; font-size:18px; color:red; \">Soluzione: </span><br>" + DTC_description[index_sheet][2];
                temp2 = temp2.replace("\\/", "/");
                temp2 = temp2.replaceAll("<span>1", "<span><br><br>1");
                temp2 = temp2.replaceAll("<span>2", "<span><br><br>2");
                temp2 = temp2.replaceAll("<span>3", "<span><br><br>3");
                temp2 = temp2.replaceAll("<span>4", "<span><br><br>4");
                temp2 = temp2.replaceAll("<span>5", "<span><br><br>5");
                temp2 = temp2.replaceAll("<span>6", "<span><br><br>6");
                temp2 = temp2.replaceAll("<span>7", "<span><br><br>7");
                temp2 = temp2.replaceAll("<span>8", "<span><br><br>8");
                temp2 = temp2.replaceAll("<span>9", "<span><br><br>9");
                temp2 = temp2.replaceAll("<span>10", "<span><br><br>10");
                temp2 = temp2.replaceAll("<span>nota:", "<span><br><br>nota:");
                temp2 = temp2.replaceAll("<img>", "");
                temp2 = temp2.replaceAll(">> ", "><br>> ");
                wv.loadDataWithBaseURL("", specs1+temp+temp1+temp2, "text/html", "UTF-8","");
            }else {
                index_sheet=0;
            }
        });
        // OK only closes the dialog; the sheet data stays in the fields until the next search
        // replaces it.
        alertDialogBuilder.setPositiveButton("OK", (dialog, id) -> {

                });
        AlertDialog alert = alertDialogBuilder.create();
        // The title is the code passed in, the first key of the last reply.
        alert.setTitle(DTC_Code);
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        alert.show();
    }

    /**
     * Volume up is consumed and tracked, and startTracking is what lets the system report a long
     * press to onKeyLongPress; as a result a short press no longer changes the volume. Other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * A long press on volume up shows a credits toast; other keys get the default handling.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mToastHandler.showToast("CelesteLabDiagnostic Android App Projected by: Marco Verdi", SHOW_PERIOD);
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Fills the builder only on the first call, with a title, a spinner as its view and cancel
     * turned off so the back key cannot close it; later calls return that same builder.
     */
    public AlertDialog.Builder getDialogProgressBar() {
        if (null == builder) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Attendere Connessione...");
            final ProgressBar mProgressBar = new ProgressBar(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mProgressBar.setLayoutParams(params);
            builder.setView(mProgressBar);
            builder.setCancelable(false);
        }
            return builder;
    }

    /**
     * Closes the waiting dialog if it is open, so it does not outlive the activity's window, and
     * stops the reading service together with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent intent = new Intent(this, ModuloBt.class);
        stopService(intent);
    }
    /**
     * enableAutoManage ties the client to this activity's lifecycle under client id 0 and sends
     * unresolved failures to onConnectionFailed; connect() then starts the connection.
     */
    private synchronized void setUpGClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }
    /**
     * Turns Bluetooth on or off only when it differs from the wanted state, and returns what
     * enable or disable returned; when no change is needed, it logs and returns true.
     */
    private boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetooth.isEnabled();
        if(enable && !isEnabled) {
            return bluetooth.enable();
        }
        else if (!enable && isEnabled) {
            return bluetooth.disable();
        }
        Log.i("CELESTE-DIAGNOSTIC-LOG","SetBluetooth: "+enable);
        // No need to change bluetooth state
        return true;
    }

    /**
     * Called for each fused location update at the interval set in getMyLocation; it only stores
     * and logs the fix.
     */
    @Override
    public void onLocationChanged(Location location) {
        mylocation = location;
        if (mylocation != null) {

            Double latitude = mylocation.getLatitude();
            Double longitude = mylocation.getLongitude();
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Latitude: " + latitude + " Longitude: " + longitude);
        }
    }

    /**
     * Entry into the location chain once the client is connected.
     */
    @Override
    public void onConnected(Bundle bundle) {
        checkPermissions();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Left empty: a failed connection leaves location off, with no message to the user.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }
    /**
     * Needs a connected client and the fine location permission; without either, it returns having
     * done nothing.
     */
    private void getMyLocation() {
        if(googleApiClient!=null) {
            if (googleApiClient.isConnected()) {
                int permissionLocation = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                    // Takes the last known fix at once, which may be null until updates arrive.
                    mylocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    LocationRequest locationRequest = new LocationRequest();
                    // Asks for high accuracy fixes every 3000 ms, and never faster than that.
                    locationRequest.setInterval(3000);
                    locationRequest.setFastestInterval(3000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest);
                    builder.setAlwaysShow(true);
                    // Updates are requested before the settings check answers, and they arrive
                    // through onLocationChanged on this activity.
                    LocationServices.FusedLocationApi
                            .requestLocationUpdates(googleApiClient, locationRequest, this);
                    PendingResult<LocationSettingsResult> result =
                            LocationServices.SettingsApi
                                    .checkLocationSettings(googleApiClient, builder.build());
                    // SUCCESS reads the last fix again; RESOLUTION_REQUIRED opens the system
                    // dialog to change the settings, with REQUEST_CHECK_SETTINGS_GPS as request
                    // code; any other status is ignored.
                    result.setResultCallback(result1 -> {
                        final Status status = result1.getStatus();
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                int permissionLocation1 = ContextCompat
                                        .checkSelfPermission(MainActivity.this,
                                                Manifest.permission.ACCESS_FINE_LOCATION);
                                if (permissionLocation1 == PackageManager.PERMISSION_GRANTED) {
                                    mylocation = LocationServices.FusedLocationApi
                                            .getLastLocation(googleApiClient);
                                }
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                try {
                                    status.startResolutionForResult(MainActivity.this,REQUEST_CHECK_SETTINGS_GPS);
                                } catch (IntentSender.SendIntentException e) {
                                }
                                break;
                        }
                    });
                }
            }
        }
    }

    /**
     * When fine location is already granted, updates start at once. Otherwise this only asks for
     * the permission, and onRequestPermissionsResult starts them once it is granted.
     */
    private void checkPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        listPermissionsNeeded.toArray
                                (new String[listPermissionsNeeded.size()]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        } else getMyLocation();
    }

    /**
     * Only the first result is checked, which is the single fine location permission that
     * checkPermissions asks for; a denial leaves location off.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once fine location is granted, the updates start as they do when it already was.
        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            getMyLocation();
        }
    }

}
