/*
 * Shows the fault codes of a diagnostic read. It sends the stored reading to a server, fills the
 * vehicle fields and the code list from the JSON reply, and opens a paged detail dialog for a
 * tapped code. On create, the LOGSTATUS preference picks one of two paths: Show_Offline_Response
 * parses a reply stored in the DTCLOG history, or Get_DTC_request(false) runs after a short delay
 * behind a progress dialog. Both parsers fill the same shared fields (the list rows, DTC_code,
 * DTC_Full_List and the tool flags), which the list taps, the detail dialog and the tool message
 * read later. The retest and clear buttons pass a new command to the ModuloBt service through
 * preferences and then close the screen. The send button repeats the request with push_status true
 * on a worker thread.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Costanti.SHOW_PERIOD;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that holds one parsed server reply at a time; every field below is rewritten by
 * whichever parser ran last, so handlers always see the latest load.
 */
public class DTCActivity extends AppCompatActivity {

    /**
     * All exchange with the rest of the app goes through this store: the command keys read around
     * ModuloBt, the DTCLOG history with its INDEXLOG and NUMBERLOG counters, TARGA, NUMBER_ENGINE
     * and VEHICLESELECTED.
     */
    private Preferences mPrefer = new Preferences(this);
    private ToastHandler mToastHandler = new ToastHandler(this);
    /**
     * send_button, retest_button and clear_dtc_button are plain TextViews that only act as buttons
     * through the click listeners set in onCreate.
     */
    private TextView targa, marca, modello, alimentazione, euro, cilindrata, potenza, immatricolazione, send_button, retest_button, clear_dtc_button;
    private ImageView back_button;
    private WebView webview;
    private AlertDialog progressDialog;
    private ListView dtc_list;
    /**
     * Engine code from the last reply's n_motore key; it prefills the retest dialog so the user
     * can confirm or change it.
     */
    private String n_motore;
    /**
     * The reply's AUTO array; entry 0 fills the vehicle fields, and more than one entry opens the
     * model picker.
     */
    private JSONArray dtc_vehicle;
    /**
     * DEMO value of the last full load; a value of "0" closes the screen with an expired-demo
     * message.
     */
    private String demo;
    private ArrayAdapter<String> adapter;
    /**
     * Keys of ERROR_FULL in names() order; entry N is the dialog title for list row N+1.
     */
    private String[] DTC_code;
    /**
     * Rows behind the adapter: row 0 is the fixed "Lista Errori DTC" header, and each later row is
     * "code  text" from ERROR.
     */
    private ArrayList<String> arrayList;
    /**
     * One entry per code in DTC_code order; each entry is a sheets-by-3 array of description,
     * problem and solution strings.
     */
    private ArrayList<String[][]> DTC_Full_List;
    /**
     * Scratch array rebuilt for each code while parsing ERROR_FULL; the finished one is added to
     * DTC_Full_List, so no two codes share it.
     */
    private String[][] DTC_Full_Description;
    /**
     * DTC_LOG value of the last parsed reply; in log mode Get_DTC_request sends it as the dtc
     * parameter instead of BLE_DTC_MESSAGE.
     */
    private String DTC_Log_message;
    private String[] List_Vehicle;
    /**
     * Current sheet and sheet count of the open detail dialog, shared by its next and back
     * handlers and reset each time a dialog opens.
     */
    private int index_sheet = 0,sheet_length;
    /**
     * Binds the views, creates the collections the parsers write into, wires the buttons, and then
     * starts either the offline parse or the server load.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtc_activity);
        this.targa = findViewById(R.id.targa_description);
        this.marca = findViewById(R.id.marca_description);
        this.modello = findViewById(R.id.modello_description);
        this.alimentazione = findViewById(R.id.alimentazione_description);
        this.euro = findViewById(R.id.euro_description);
        this.cilindrata = findViewById(R.id.cilindrata_description);
        this.potenza = findViewById(R.id.potenza_description);
        this.immatricolazione = findViewById(R.id.immatricolazione_description);
        this.back_button = findViewById(R.id.back_button);
        this.dtc_list = findViewById(R.id.dtc_list);
        this.retest_button = findViewById(R.id.retest_button);
        this.send_button = findViewById(R.id.send_button);
        this.clear_dtc_button = findViewById(R.id.clear_dtc_button);
        // The collections exist before any parse runs, because both parsers add to or clear them
        // without null checks.
        this.DTC_Full_List = new ArrayList<String[][]>();
        this.arrayList = new ArrayList<>();
        this.dtc_vehicle = new JSONArray();
        // The adapter wraps arrayList itself, so the parsers add rows straight to the list and
        // then call notifyDataSetChanged to show them.
        adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.simple_list_item, arrayList);
        this.dtc_list.setAdapter(adapter);
        // Starts empty, so the retest dialog shows an empty field when the reply carries no
        // n_motore.
        this.n_motore = "";
        dtc_list.setOnItemClickListener((parent, view, position, id) -> {
            // Row 0 is the "Lista Errori DTC" header, so row N maps to index N-1 of DTC_code and
            // DTC_Full_List. The rows come from ERROR and the details from ERROR_FULL, so both
            // must list the codes in the same order for the detail to match the tapped row. A row
            // past the parsed details (ERROR_FULL missing or cut short) opens nothing.
            if(position > 0 && position <= DTC_Full_List.size()){
                    // The replace turns the JSON-escaped "\/" into "/". Each numbered "<span>"
                    // gets two line breaks before it, for example "<span>2 Check" becomes
                    // "<span><br><br>2 Check". "<img>" tags are dropped, and ">> " becomes "><br>>
                    // ". The "<span>1" pass already catches "<span>10", so the later "<span>10"
                    // pass finds nothing.
                    String full_message = ("<span style=\"font-weight: bold; font-size:18px; color:#F00; \">" + "Descrizione: " + "</span><br>" +
                            DTC_Full_List.get(position - 1)[0][0]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                            .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                            .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                    // Same rewriting as the description, with leading breaks so the problem starts
                    // below it; the solution below repeats the pattern for index 2 of sheet 0.
                    String full_problem = ("<br><br>" + "<span style=\"font-weight: bold; font-size:18px; color:red; \">" + "Problema: " + "</span><br>" +
                            DTC_Full_List.get(position - 1)[0][1]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                            .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                            .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                    Log.i("CELESTE-DIAGNOSTIC-LOG","Temp Problem: " + full_problem);

                    String full_solution = ("<br><br>" + "<span style=\"font-weight: bold; font-size:18px; color:red; \">" + "Soluzione: " + "</span><br>" +
                            DTC_Full_List.get(position - 1)[0][2]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                            .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                            .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                    // The dialog shows the description, the problem and the solution. Paging in the
                    // dialog starts from sheet 0 of the tapped code.
                    Show_DTC_detail(full_message + full_problem + full_solution,DTC_code[position -1],position - 1);
                }
        });

        // Retest asks for the engine code, then restarts ModuloBt with a read command and closes
        // this screen; the new reading is not handled here.
        this.retest_button.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
            View view1 = getLayoutInflater().inflate(R.layout.n_engine_dialog, null);
            builder.setView(view1);
            final TextView spinner_text = view1.findViewById(R.id.first_text);
            final EditText spinner_edit_text = view1.findViewById(R.id.first_edit_text);
            // Prefills the code from the last reply so an unchanged retest sends the same
            // n_motore.
            spinner_edit_text.setText(n_motore);
            spinner_text.setText("Per informazioni più dettagliate inserisci il codice motore che trovi alla voce \"P5\" del libretto di circolazione.");
            builder.setPositiveButton("AVANTI", (dialog, which) -> {
                // The typed code goes through Costanti.removeNonAlphanumeric before it is stored
                // as NUMBER_ENGINE, which the next Get_DTC_request sends as n_motore.
                String engine_value = Costanti.removeNonAlphanumeric(spinner_edit_text.getText().toString());
                Intent intent = new Intent(DTCActivity.this, ModuloBt.class);
                // The service is stopped before the preferences change, and the start below comes
                // after all of them are written.
                DTCActivity.this.stopService(intent);
                if (!MainActivity.progressDialog.isShowing()) {
                    MainActivity.progressDialog.show();
                }
                // In log mode the log list screen is closed as well. Clearing LOGSTATUS right
                // after means the next DTCActivity takes the online path.
                if(mPrefer.getbool("LOGSTATUS")){
                    DTCListActivity.DTClistActivity_activity.finish();
                }
                DTCActivity.this.mPrefer.setbool("LOGSTATUS", false);
                // BLE_COMMAND picks the operation, and BLE_DTC_MESSAGE is emptied so no earlier
                // reading is left in it.
                DTCActivity.this.mPrefer.set("BLE_COMMAND", "BLE_READ_DTC");
                DTCActivity.this.mPrefer.set("BLE_DTC_MESSAGE", "");
                DTCActivity.this.mPrefer.set("NUMBER_ENGINE", engine_value);
                // CLEARDTC false keeps the next load from showing the clear-result dialogs and
                // from skipping the demo and vehicle checks.
                DTCActivity.this.mPrefer.setbool("CLEARDTC", false);
                // From Android O onward a background start must go through startForegroundService;
                // older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DTCActivity.this.startForegroundService(intent);
                } else {
                    DTCActivity.this.startService(intent);
                }
                DTCActivity.this.finish();
                return;
            });
            final AlertDialog alert = builder.create();
            alert.setTitle("INSERISCI IL CODICE MOTORE");
            alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
            alert.setIcon(R.mipmap.ic_launcher);
            alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
            alert.show();
        });

        // Send repeats the server request with push_status true, which adds the selected vehicle
        // index and leaves the list and fields unchanged.
        this.send_button.setOnClickListener(v -> {
            if(arrayList.size() >  0) {
                // Row 0 is the header, so row 1 is the first ERROR entry; an empty ERROR leaves the
                // header alone. When row 1 reports no connected interface, nothing is sent and the
                // user is asked to check the OBD connection.
                if (arrayList.size() == 1 || !arrayList.get(1).contains("NESSUNA INTERFACCIA COLLEGATA")) {
                    Show_Progress_Dialog(true);
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Launch Dialog Progress");
                    // Runs on a worker thread because Get_DTC_request waits for the reply. The
                    // toast and Show_Progress_Dialog calls go through their own handlers, and
                    // Show_Progress_Dialog posts to the UI thread.
                    new Thread(() -> {
                        // false covers an encoding error, a reply that is not JSON, a missing or
                        // empty AUTO array, and a failed wait; every other outcome counts as
                        // saved.
                        if (!Get_DTC_request(true)) {
                            mToastHandler.showToast("Connessione al server fallita", SHOW_PERIOD);
                            Show_Progress_Dialog(false);
                        } else {
                            mToastHandler.showToast("Salvataggio eseguito correttamente", SHOW_PERIOD);
                            Show_Progress_Dialog(false);
                        }
                    }).start();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
                    builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
                    final AlertDialog alert = builder.create();
                    alert.setTitle("ATTENZIONE!");
                    alert.setMessage("ASSICURARSI CHE LO STRUMENTO SIA CONNESSO ALLA PRESA OBD E TORNARE INDIETRO");
                    alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                    alert.setIcon(R.mipmap.ic_launcher);
                    alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                    alert.show();
                }
            }else{
                // An empty list means no ERROR object was parsed, not even the header, so the push
                // goes ahead without the interface check.
                Show_Progress_Dialog(true);
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Launch Dialog Progress");
                new Thread(() -> {
                    if (!Get_DTC_request(true)) {
                        mToastHandler.showToast("Connessione al server fallita", SHOW_PERIOD);
                        Show_Progress_Dialog(false);
                    } else {
                        mToastHandler.showToast("Salvataggio eseguito correttamente", SHOW_PERIOD);
                        Show_Progress_Dialog(false);
                    }
                }).start();
            }
        });

        // Clear asks for confirmation and then restarts ModuloBt with a clear command, the same
        // way retest does.
        this.clear_dtc_button.setOnClickListener(v -> {
            if(arrayList.size() >  0) {
                if (arrayList.size() == 1 || !arrayList.get(1).contains("NESSUNA INTERFACCIA COLLEGATA")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
                    // Same hand-off as retest but with BLE_CLEAR_DTC; NUMBER_ENGINE and CLEARDTC
                    // are left as they are.
                    builder.setPositiveButton("AVANTI", (dialog, which) -> {
                        dialog.dismiss();
                        Intent intent = new Intent(DTCActivity.this, ModuloBt.class);
                        DTCActivity.this.stopService(intent);
                        if (!MainActivity.progressDialog.isShowing()) {
                            MainActivity.progressDialog.show();
                        }
                        if(mPrefer.getbool("LOGSTATUS")){
                            DTCListActivity.DTClistActivity_activity.finish();
                        }
                        DTCActivity.this.mPrefer.setbool("LOGSTATUS", false);
                        DTCActivity.this.mPrefer.set("BLE_COMMAND", "BLE_CLEAR_DTC");
                        DTCActivity.this.mPrefer.set("BLE_DTC_MESSAGE", "");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            DTCActivity.this.startForegroundService(intent);
                        } else {
                            DTCActivity.this.startService(intent);
                        }
                        DTCActivity.this.finish();
                        return;
                    });
                    // The negative button only shows a toast; the dialog closes on its own after
                    // any button.
                    builder.setNegativeButton("INDIETRO", (dialog, which) -> mToastHandler.showToast("Operazione Annullata", SHOW_PERIOD));
                    final AlertDialog alert = builder.create();
                    alert.setTitle("ATTENZIONE!");
                    alert.setMessage("PER ESEGUIRE QUESTA PROCEDURA ASSICURARSI CHE:\n1) IL QUADRO SIA ACCESO;\n2) IL MOTORE SPENTO;\n\nPREMERE AVANTI PER CONTINUARE.\nPREMERE INDIETRO PER USCIRE.");
                    alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                    alert.setIcon(R.mipmap.ic_launcher);
                    alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                    alert.show();
                } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
                        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
                        final AlertDialog alert = builder.create();
                        alert.setTitle("ATTENZIONE!");
                        alert.setMessage("ASSICURARSI CHE LO STRUMENTO SIA CONNESSO ALLA PRESA OBD E TORNARE INDIETRO");
                        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                        alert.setIcon(R.mipmap.ic_launcher);
                        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                        alert.show();
                }
            }else{
                // With no rows at all the clear runs at once, without the confirmation dialog.
                Intent intent = new Intent(DTCActivity.this, ModuloBt.class);
                DTCActivity.this.stopService(intent);
                if (!MainActivity.progressDialog.isShowing()) {
                    MainActivity.progressDialog.show();
                }
                if(mPrefer.getbool("LOGSTATUS")){
                    DTCListActivity.DTClistActivity_activity.finish();
                }
                DTCActivity.this.mPrefer.setbool("LOGSTATUS", false);
                DTCActivity.this.mPrefer.set("BLE_COMMAND", "BLE_CLEAR_DTC");
                DTCActivity.this.mPrefer.set("BLE_DTC_MESSAGE", "");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DTCActivity.this.startForegroundService(intent);
                } else {
                    DTCActivity.this.startService(intent);
                }
                DTCActivity.this.finish();
            }
        });

        // Back only closes this screen; no service or preference is touched.
        this.back_button.setOnClickListener(v -> finish());

        // A ModuloBt still running when this screen opens is stopped, so it does not run alongside
        // the result shown here.
        if(ServiceTools.isServiceRunning(DTCActivity.this, ModuloBt.class)){
            stopService(new Intent(DTCActivity.this, ModuloBt.class));
        }

        // LOGSTATUS set means a stored reply was picked from the history: it is parsed locally
        // with no network and no progress dialog.
        if(mPrefer.getbool("LOGSTATUS")){
            Show_Offline_Response();
        }else {
            Show_Progress_Dialog(true);
            // onCreate runs on the UI thread, so runOnUiThread in Show_Progress_Dialog has already
            // set progressDialog when Show_Response runs 100 ms later and calls isShowing on it.
            this.clear_dtc_button.postDelayed(() -> Show_Response(), 100);
        }
        // This reset runs before the delayed load, so a vehicle picked in a dialog opened by that
        // load is not overwritten.
        mPrefer.set("VEHICLESELECTED","0");
    }

    protected void onStart() {
    super.onStart();
    }

    /**
     * Runs the first server load on the UI thread and dismisses the progress dialog either way.
     */
    private void Show_Response() {
        runOnUiThread(() -> {
            // On failure the title and body are left under TITLEDIALOG and BODYDIALOG and
            // OPENDTCACTIVITY is cleared. Then AlertDialogActivity starts in a new task and this
            // screen finishes.
            if (!Get_DTC_request(false)) {
                mToastHandler.showToast("Connessione al Server Fallita", SHOW_PERIOD);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                mPrefer.setbool("OPENDTCACTIVITY", false);
                mPrefer.set("TITLEDIALOG", "Connessione al Server Fallita");
                mPrefer.set("BODYDIALOG", "Controllare la Connessione Internet del Telefono e riprovare");
                Intent intent = new Intent(DTCActivity.this, AlertDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                return;
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * true builds a new non-cancelable dialog and stores it in progressDialog; false dismisses
     * whichever dialog the field holds.
     */
    private void Show_Progress_Dialog(boolean status) {
        runOnUiThread(() -> {
            if (status) {
                // Each true call replaces the field, so only the newest dialog can be dismissed
                // later; every true needs one matching false or Show_Response dismissal.
                progressDialog = getDialogProgressBar().create();
                progressDialog.show();
                return;
            }
            progressDialog.dismiss();
        });
    }

    /**
     * Builds the request URL, waits for the reply and parses it into the shared fields.
     * push_status false is the first load, which fills the UI, appends rows, saves the reply to
     * history and may open dialogs. push_status true only resends with the selected vehicle and
     * refreshes the parsed codes and DTC_LOG. Returns false only when the reply can't be read at
     * all or has no usable AUTO entry.
     */
    private boolean Get_DTC_request(boolean push_status) {
        String ret = "";
        String DTC_message_temp = "";
        try {
            // In log mode the reading comes from the stored reply's DTC_LOG; otherwise it is the
            // raw message left by the service under BLE_DTC_MESSAGE.
            if(mPrefer.getbool("LOGSTATUS")){
                DTC_message_temp = Gethttpsdata.removeFullControlChar(DTC_Log_message);
            }else {
                DTC_message_temp = Gethttpsdata.removeFullControlChar(mPrefer.get("BLE_DTC_MESSAGE"));
            }

            Log.i("CELESTE-DIAGNOSTIC-LOG", "Message DTC: " + DTC_message_temp);
            // The reading is URL-encoded as UTF-8 because it is placed at the end of a query
            // string; spaces, for example, become "+".
            DTC_message_temp = URLEncoder.encode(DTC_message_temp, "utf-8");
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        // Parameter order is USERNAME appended straight to Costanti.url_dtc, then targa, send,
        // n_motore and dtc. The push variant adds select, the VEHICLESELECTED index, before dtc.
        if(!push_status){
            ret = Costanti.url_dtc + mPrefer.get("USERNAME") + "&targa=" + mPrefer.get("TARGA") + "&send=" + push_status + "&n_motore=" + mPrefer.get("NUMBER_ENGINE") + "&dtc=" + DTC_message_temp;
        }else{
            ret = Costanti.url_dtc + mPrefer.get("USERNAME") + "&targa=" + mPrefer.get("TARGA") + "&send=" + push_status + "&n_motore=" + mPrefer.get("NUMBER_ENGINE") + "&select=" + mPrefer.get("VEHICLESELECTED") + "&dtc=" + DTC_message_temp;
        }

        Log.i("CELESTE-DIAGNOSTIC-LOG", "https request: " + ret);
        try {
            Gethttpsdata getdata = new Gethttpsdata();
            // get() blocks until the request finishes; its ExecutionException and
            // InterruptedException are caught at the end and return false.
            ret = getdata.execute(ret).get();
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Result https request: " + ret);
            try {
                // A reply that is not a JSON object throws JSONException here, which is caught by
                // the last JSON handler and returns false.
                JSONObject jsonObject = new JSONObject(ret);
                try {
                    this.n_motore = jsonObject.getString("n_motore");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Engine Number: " + this.n_motore);
                } catch (Exception e) {
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Error number engine: " + e.toString());
                }
                try {
                    // AUTO is required: a missing key, or an empty array failing getJSONObject(0),
                    // returns false. Everything after this point can count on at least one
                    // vehicle.
                    this.dtc_vehicle = jsonObject.getJSONArray("AUTO");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Auto Dimension: " + this.dtc_vehicle.length());
                    JSONObject temp = this.dtc_vehicle.getJSONObject(0);
                    try {
                        if(!push_status){
                            this.targa.setText(temp.getString("targa"));
                            MainActivity.targa_text.setText(temp.getString("targa"));
                        }
                        // TARGA is refreshed from vehicle 0 in both modes, so the next request
                        // sends the plate the server returned.
                        mPrefer.set("TARGA", temp.getString("targa"));
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.targa.setText(" ");
                            MainActivity.targa_text.setText("");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.marca.setText(temp.getString("fabbrica"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.marca.setText(" ");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.modello.setText(temp.getString("tipo"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.modello.setText(" ");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.alimentazione.setText(temp.getString("alimentazione"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.alimentazione.setText(" ");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.euro.setText(temp.getString("classeEuro"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.euro.setText(" ");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.cilindrata.setText(temp.getString("cilindrata"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.cilindrata.setText(" ");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.potenza.setText(temp.getString("kw"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.potenza.setText(" ");
                        }
                    }
                    try {
                        if(!push_status) {
                            this.immatricolazione.setText(temp.getString("dataPrimaImmatricolazione"));
                        }
                    } catch (Exception e2) {
                        if(!push_status) {
                            this.immatricolazione.setText(" ");
                        }
                    }
                    // These three values only change on a first load; a push leaves the ones from
                    // the earlier load, which Show_Tool_Message and Get_ID_Protocol read.
                    try {
                        if(!push_status) {
                            Protocol_id = temp.getString("ID_KSUITE");
                        }
                    } catch (Exception e2) {
                        Protocol_id = "";
                    }
                    try{
                        if(!push_status) {
                            Infinity = temp.getString("LAST_PRT");
                        }
                    }catch (Exception e){
                        Infinity = "";
                    }
                    try{
                        if(!push_status) {
                            Insider = temp.getString("LAST_PRT_INS");
                        }
                    }catch (Exception e){
                        Insider = "";
                    }

                } catch (JSONException e2) {
                    e2.printStackTrace();
                    return false;
                }
                try {
                    // ERROR maps each code to its short text. A push only logs it, and a first
                    // load turns each pair into a list row after the header.
                    JSONObject json_object = jsonObject.getJSONObject("ERROR");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Dimension: " + json_object.length());
                    if(!push_status) {
                        // Rows are appended to whatever the list already holds; only row 0 is the
                        // header, which the tap and send checks rely on.
                        this.arrayList.add("Lista Errori DTC");
                    }
                    for (int i = 0; i < json_object.names().length(); i++) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "key = " + json_object.names().getString(i) + " value = " + json_object.get(json_object.names().getString(i)));
                        if(!push_status) {
                            // Two spaces join key and value, so a pair such as "P0300" with its
                            // text becomes the row "P0300  " followed by that text.
                            this.arrayList.add(json_object.names().getString(i) + "  " + json_object.get(json_object.names().getString(i)));
                        }
                    }

                    if(!push_status) {
                        this.adapter.notifyDataSetChanged();
                    }
                    // With CLEARDTC set, a first load follows a clear command. Any first entry other
                    // than the no-interface text means codes are still stored, so the clear is
                    // reported as failed. A push runs off the UI thread and reports no clear.
                    if (!push_status && mPrefer.getbool("CLEARDTC") && !arrayList.get(1).contains("NESSUNA INTERFACCIA COLLEGATA")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
                        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
                        final AlertDialog alert = builder.create();
                        alert.setTitle("CANCELLAZIONE NON RIUSCITA");
                        alert.setMessage(Html.fromHtml("Errori Presenti in Centralina"));
                        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                        alert.setIcon(R.mipmap.ic_launcher);
                        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                        alert.show();
                    }
                } catch (Exception e) {
                    // An ERROR that is missing, unreadable or empty counts as no stored codes, so
                    // a first load after a clear command reports success.
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Error Josn Array Parser: " + e.toString());
                    if (!push_status && mPrefer.getbool("CLEARDTC")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
                        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
                        final AlertDialog alert = builder.create();
                        alert.setTitle("CANCELLAZIONE ESEGUITA");
                        alert.setMessage(Html.fromHtml("Nessun Errore in Centralina"));
                        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                        alert.setIcon(R.mipmap.ic_launcher);
                        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                        alert.show();
                    }
                }

                try {
                    // ERROR_FULL maps each code to an array of sheets. Each sheet is parsed into
                    // three strings, and DTC_code and DTC_Full_List are rebuilt from scratch in
                    // both modes.
                    JSONObject json_object2 = jsonObject.getJSONObject("ERROR_FULL");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Dimension: " + json_object2.length());
                    // Sized by the key count, so DTC_code[i2] and DTC_Full_List.get(i2) always
                    // describe the same key.
                    this.DTC_code = new String[json_object2.length()];
                    this.DTC_Full_List.clear();
                    for (int i2 = 0; i2 < json_object2.names().length(); i2++) {
                        this.DTC_code[i2] = json_object2.names().getString(i2);
                        JSONArray temp2 = json_object2.getJSONArray(json_object2.names().getString(i2));
                        // Three slots per sheet: 0 is the description, 1 the problem and 2 the
                        // solution, the order the detail dialog reads them in.
                        this.DTC_Full_Description = new String[temp2.length()][3];
                        for (int j = 0; j < temp2.length(); j++) {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "Dtc Description[" + j + "]: " + temp2.getString(j));
                            String substring = temp2.getString(j);
                            // The split cuts on ["  ","  and "]. For example ["a","b","c"] gives
                            // "", "a", "b", "c" (the trailing empty piece is dropped), so k starts
                            // at 1 and lands a, b, c in slots 0 to 2. A sheet with more than three
                            // parts throws here and ends ERROR_FULL parsing, keeping only the
                            // codes added before it.
                            String[] temp_replace = substring.split("\",\"|\\[\"|\"\\]");
                            for (int k = 1; k < temp_replace.length; k++) {
                                this.DTC_Full_Description[j][k - 1] = temp_replace[k];
                            }
                            for (int k2 = 0; k2 < this.DTC_Full_Description[j].length; k2++) {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "Dtc Description Item[" + k2 + "] :" + this.DTC_Full_Description[j][k2]);
                            }
                        }
                        // The finished array of one code is added after all its sheets, so the
                        // list index matches that code's position in names().
                        this.DTC_Full_List.add(this.DTC_Full_Description);
                    }
                } catch (Exception e3) {
                    Log.e("CELESTE-DIAGNOSTIC-LOG" ,"Error Josn Array Parser: " + e3.toString());
                }

                try{
                    // Stored in both modes; it becomes the dtc parameter when this reply is later
                    // reopened from the history.
                    DTC_Log_message = jsonObject.getString("DTC_LOG");
                }catch (Exception e3){
                    DTC_Log_message = "";
                }

                try{
                   if(!push_status) {
                       // A push leaves demo as the first load set it, so the demo check below
                       // still has a value.
                       demo = jsonObject.getString("DEMO");
                   }
                }catch (Exception e3){
                    demo = "";
                }

                try{
                    if(!push_status) {
                        kess3 = jsonObject.getBoolean("kess3");
                    }
                }catch (Exception e3){
                    kess3 = false;
                }

                try{
                    if(!push_status) {
                        OldTool = jsonObject.getBoolean("OldTool");
                    }
                }catch (Exception e3){
                    OldTool = false;
                }

                if(!push_status) {
                    // The reply is saved into a ten-slot history: DTCLOG slot index_log is
                    // overwritten, and INDEXLOG wraps from 9 back to 0.
                    int index_log = mPrefer.getint("INDEXLOG");
                    int number_logsize = mPrefer.getint("NUMBERLOG");
                    mPrefer.setindex("DTCLOG", ret, index_log);
                    // Example: index_log 9 writes slot 9 and sets INDEXLOG to 0, so the next reply
                    // overwrites the oldest slot.
                    if (index_log == 9) {
                        mPrefer.setint("INDEXLOG", 0);
                    } else {
                        mPrefer.setint("INDEXLOG", index_log + 1);
                    }
                    // NUMBERLOG grows by one per saved reply and stops growing once it reaches 9.
                    if (number_logsize < 9) {
                        mPrefer.setint("NUMBERLOG", number_logsize + 1);
                    }
                }

                Log.i("CELESTE-DIAGNOSTIC-LOG", "Demo Variable: " + demo);
                // After a clear command the demo check and vehicle selection are skipped; only the
                // clear-result dialog above is shown.
                if(!mPrefer.getbool("CLEARDTC")) {
                    // A DEMO of "0" hands off to AlertDialogActivity with the expired-demo text
                    // and closes this screen; any other value, including an empty one, continues.
                    if (demo.equals("0") && !push_status) {
                        mPrefer.setbool("OPENDTCACTIVITY", false);
                        mPrefer.set("TITLEDIALOG", "VERSIONE DEMO SCADUTA");
                        mPrefer.set("BODYDIALOG", "E' stato raggiunto il massimo numero dei prove disponibili per il suo account. Per maggiori informazioni contattare il nostro reparto commerciale allo +39-000-0000000.");
                        Intent intent = new Intent(DTCActivity.this, AlertDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }

                    //Check length Array Auto
                    if (this.dtc_vehicle.length() > 1 && !push_status) {
                        android.app.AlertDialog.Builder builder;
                        builder = new android.app.AlertDialog.Builder(DTCActivity.this);
                        final android.app.AlertDialog alert;
                        View view1 = getLayoutInflater().inflate(R.layout.vehicle_select_protocol, null);
                        builder.setView(view1);
                        alert = builder.create();
                        final TextView spinner_text = view1.findViewById(R.id.spinner_text);
                        final NumberPicker number_list_scroll = view1.findViewById(R.id.numberPicker);
                        final Button ok_button = view1.findViewById(R.id.spinner_button);
                        spinner_text.setText("Seleziona il modello");
                        // Picker labels come from each vehicle's "tipo"; a vehicle without it is
                        // logged and left out of the labels.
                        List <String> list_vehicle = new ArrayList<String>();
                        for (int i = 0; i < this.dtc_vehicle.length(); i++) {
                            try {
                                list_vehicle.add(dtc_vehicle.getJSONObject(i).getString("tipo"));
                            }catch (Exception e){
                                Log.e("CELESTE-DIAGNOSTIC-LOG", "Error Spinner Item: " + e.toString());
                            }
                        }
                        String [] temp_list = new String [list_vehicle.size()];
                        temp_list = list_vehicle.toArray(temp_list);
                        // The picker range runs from 0 to labels minus 1, so newVal is the
                        // position of the chosen label.
                        number_list_scroll.setMinValue(0);
                        number_list_scroll.setMaxValue(temp_list.length - 1);
                        final String [] item_list_final = temp_list;
                        number_list_scroll.setDisplayedValues(item_list_final);
                        // Blocking descendant focus keeps the picker's text field from taking
                        // focus and bringing up the keyboard.
                        number_list_scroll.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                        number_list_scroll.setOnValueChangedListener((picker, oldVal, newVal) -> {
                            mToastHandler.showToast("Selezionato: " + item_list_final[newVal], SHOW_PERIOD);
                            // The index is stored as text and sent later by a push as the select
                            // parameter.
                            mPrefer.set("VEHICLESELECTED",Integer.toString(newVal));
                            try {
                                JSONObject temp = dtc_vehicle.getJSONObject(newVal);
                                try {
                                    this.targa.setText(temp.getString("targa"));
                                    mPrefer.set("TARGA",temp.getString("targa"));
                                    MainActivity.targa_text.setText(temp.getString("targa"));
                                } catch (Exception e2) {
                                    this.targa.setText(" ");
                                    MainActivity.targa_text.setText("");
                                }
                                try {
                                    this.marca.setText(temp.getString("fabbrica"));
                                } catch (Exception e2) {
                                    this.marca.setText(" ");
                                }
                                try {
                                    this.modello.setText(temp.getString("tipo"));
                                } catch (Exception e2) {
                                    this.modello.setText(" ");
                                }
                                try {
                                    this.alimentazione.setText(temp.getString("alimentazione"));
                                } catch (Exception e2) {
                                    this.alimentazione.setText(" ");
                                }
                                try {
                                    this.euro.setText(temp.getString("classeEuro"));
                                } catch (Exception e2) {
                                    this.euro.setText(" ");
                                }
                                try {
                                    this.cilindrata.setText(temp.getString("cilindrata"));
                                } catch (Exception e2) {
                                    this.cilindrata.setText(" ");
                                }
                                try {
                                    this.potenza.setText(temp.getString("kw"));
                                } catch (Exception e2) {
                                    this.potenza.setText(" ");
                                }
                                try {
                                    this.immatricolazione.setText(temp.getString("dataPrimaImmatricolazione"));
                                } catch (Exception e2) {
                                    this.immatricolazione.setText(" ");
                                }
                                try {
                                    Protocol_id = temp.getString("ID_KSUITE");
                                } catch (Exception e2) {
                                    Protocol_id = "";
                                }
                                try{
                                    Infinity = temp.getString("LAST_PRT");
                                }catch (Exception e){
                                    Infinity = "";
                                }
                                try{
                                    Insider = temp.getString("LAST_PRT_INS");
                                }catch (Exception e){
                                    Insider = "";
                                }
                            }catch (Exception e){
                                Log.e("CELESTE-DIAGNOSTIC-LOG","Error Spinner Item: " + e.toString());
                            }
                        });
                        // OK closes the picker, shows the tool message for the current
                        // Protocol_id, Infinity and Insider values, and then sends the protocol
                        // request.
                        ok_button.setOnClickListener(v -> {
                            alert.dismiss();
                            Show_Tool_Message();
                            Get_ID_Protocol();
                        });

                        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                        alert.setIcon(R.mipmap.ic_launcher);
                        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
                        alert.show();
                    } else if (this.dtc_vehicle.length() == 1 && !push_status) {
                        mPrefer.set("VEHICLESELECTED","0");
                        Show_Tool_Message();
                    }
                }
                // true once AUTO was read, whatever happened with ERROR, ERROR_FULL and the
                // optional keys.
                return true;
            } catch (JSONException e5) {
                e5.printStackTrace();
                return false;
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Vehicle values read from AUTO entries: Protocol_id from ID_KSUITE, Infinity from LAST_PRT
     * and Insider from LAST_PRT_INS. Missing keys become empty strings.
     */
    private String Protocol_id;
    private String Infinity;
    private String Insider;
    /**
     * Reply-level flags that pick the image set in Show_Tool_Message; a missing key counts as
     * false.
     */
    private boolean kess3;
    private boolean OldTool;

    /**
     * Sends the chosen vehicle's protocol id to Costanti.url_protocol_get and waits for the reply.
     * Any failure, including the wait, is only logged.
     */
    private void Get_ID_Protocol(){
        try {
            String ret = "";
                // With OldTool set, the request also carries tool=infinity-insider; otherwise it
                // has only the username and id_protocol.
                ret = !OldTool ? Costanti.url_protocol_get + mPrefer.get("USERNAME") + "&id_protocol=" + Protocol_id : Costanti.url_protocol_get + mPrefer.get("USERNAME") + "&id_protocol=" + Protocol_id + "&tool=infinity-insider";
            Gethttpsdata getdata = new Gethttpsdata();
            ret = getdata.execute(ret).get();
        }catch (Exception e){
            Log.e("CELESTE-DIAGNOSTIC-LOG","Error Get: " + e.toString());
        }

    }

    /**
     * Shows the success dialog; the message and image depend on which of Infinity and Insider are
     * non-empty and on the kess3 and OldTool flags.
     */
    private void Show_Tool_Message(){
        AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
        builder.setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        final AlertDialog alert = builder.create();
        alert.setTitle("TEST EFFETTUATO CON SUCCESSO");
        Log.i("CELESTE-DIAGNOSTIC-LOG", "OldTool: " + OldTool + " kess3: " + kess3 );

        // The first image set is used only when OldTool is true and kess3 is false; every other
        // mix of the two flags takes the else branch.
        if (!kess3 && OldTool) {
            // When both values are empty, neither branch sets a message or image, and the dialog
            // shows only its title and OK.
            if (Infinity.length() > 0 || Insider.length() > 0) {
                if (Infinity.length() > 0 && Insider.length() > 0) {
                    // Both values present: the taller 360 px image is used; a single value uses a
                    // 180 px image.
                    alert.setMessage(Html.fromHtml("Programmazione disponibile con gli\nstrumenti "));
                    final ImageView img = new ImageView(DTCActivity.this);
                    img.setImageResource(R.drawable.infinity_insider);
                    img.setAdjustViewBounds(true);
                    img.setMaxHeight(360);
                    alert.setView(img);
                } else if (Infinity.length() > 0 && Insider.length() == 0) {
                    alert.setMessage(Html.fromHtml("Programmazione disponibile con lo\nstrumento "));
                    final ImageView img = new ImageView(DTCActivity.this);
                    img.setImageResource(R.drawable.infinity);
                    img.setAdjustViewBounds(true);
                    img.setMaxHeight(180);
                    alert.setView(img);
                } else if (Infinity.length() == 0 && Insider.length() > 0) {
                    alert.setMessage(Html.fromHtml("Programmazione disponibile con lo\nstrumento "));
                    final ImageView img = new ImageView(DTCActivity.this);
                    img.setImageResource(R.drawable.insider);
                    img.setAdjustViewBounds(true);
                    img.setMaxHeight(180);
                    alert.setView(img);
                }
            }
        } else {
            if(Infinity.length() > 0 || Insider.length() > 0) {
                if (Infinity.length() > 0 && Insider.length() > 0) {
                    alert.setMessage(Html.fromHtml("Programmazione disponibile con gli\nstrumenti "));
                    final ImageView img = new ImageView(DTCActivity.this);
                    img.setImageResource(R.drawable.kess3);
                    img.setAdjustViewBounds(true);
                    img.setMaxHeight(360);
                    alert.setView(img);
                } else if (Infinity.length() > 0 && Insider.length() == 0) {
                    alert.setMessage(Html.fromHtml("Programmazione disponibile con lo\nstrumento "));
                    final ImageView img = new ImageView(DTCActivity.this);
                    img.setImageResource(R.drawable.kess_obd);
                    img.setAdjustViewBounds(true);
                    img.setMaxHeight(180);
                    alert.setView(img);
                } else if (Infinity.length() == 0 && Insider.length() > 0) {
                    alert.setMessage(Html.fromHtml("Programmazione disponibile con lo\nstrumento "));
                    final ImageView img = new ImageView(DTCActivity.this);
                    img.setImageResource(R.drawable.kess_bench);
                    img.setAdjustViewBounds(true);
                    img.setMaxHeight(180);
                    alert.setView(img);
                }
            }
        }
        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        alert.show();
    }

    /**
     * Parses a reply picked from the history the same way as a first load, but with no network, no
     * dialogs and no history write. Returns false when the stored text is not JSON or has no
     * usable AUTO entry.
     */
    private boolean Show_Offline_Response() {
            // LOGSELECTED is the history slot chosen on the log list; the stored text is the full
            // reply saved by Get_DTC_request.
            int index_log = this.mPrefer.getint("LOGSELECTED");
            String DTC_message_temp = this.mPrefer.getindex("DTCLOG", index_log);
            try {
                JSONObject jsonObject = new JSONObject(DTC_message_temp);
                try {
                    this.n_motore = jsonObject.getString("n_motore");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Engine Number: " + this.n_motore);
                } catch (Exception e) {
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Error number engine: " + e.toString());
                }
                try {
                    this.dtc_vehicle = jsonObject.getJSONArray("AUTO");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Auto Dimension: " + this.dtc_vehicle.length());
                    JSONObject temp = this.dtc_vehicle.getJSONObject(0);
                    try {
                        this.targa.setText(temp.getString("targa"));
                        MainActivity.targa_text.setText(temp.getString("targa"));
                    } catch (Exception e2) {
                        this.targa.setText(" ");
                        MainActivity.targa_text.setText("");
                    }
                    try {
                        this.marca.setText(temp.getString("fabbrica"));
                    } catch (Exception e2) {
                        this.marca.setText(" ");
                    }
                    try {
                        this.modello.setText(temp.getString("tipo"));
                    } catch (Exception e2) {
                        this.modello.setText(" ");
                    }
                    try {
                        this.alimentazione.setText(temp.getString("alimentazione"));
                    } catch (Exception e2) {
                        this.alimentazione.setText(" ");
                    }
                    try {
                        this.euro.setText(temp.getString("classeEuro"));
                    } catch (Exception e2) {
                        this.euro.setText(" ");
                    }
                    try {
                        this.cilindrata.setText(temp.getString("cilindrata"));
                    } catch (Exception e2) {
                        this.cilindrata.setText(" ");
                    }
                    try {
                        this.potenza.setText(temp.getString("kw"));
                    } catch (Exception e2) {
                        this.potenza.setText(" ");
                    }
                    try {
                        this.immatricolazione.setText(temp.getString("dataPrimaImmatricolazione"));
                    } catch (Exception e2) {
                        this.immatricolazione.setText(" ");
                    }
                    try {
                        Protocol_id = temp.getString("ID_KSUITE");
                    } catch (Exception e2) {
                        Protocol_id = "";
                    }
                    try{
                        Infinity = temp.getString("LAST_PRT");
                    }catch (Exception e){
                        Infinity = "";
                    }
                    try{
                        Insider = temp.getString("LAST_PRT_INS");
                    }catch (Exception e){
                        Insider = "";
                    }
                } catch (JSONException e2) {
                    e2.printStackTrace();
                    return false;
                }
                try {
                    JSONObject json_object = jsonObject.getJSONObject("ERROR");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Dimension: " + json_object.length());
                    // Always adds the header and rows here, since in log mode this is the only
                    // parse that fills the list.
                    this.arrayList.add("Lista Errori DTC");
                    for (int i = 0; i < json_object.names().length(); i++) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "key = " + json_object.names().getString(i) + " value = " + json_object.get(json_object.names().getString(i)));
                        this.arrayList.add(json_object.names().getString(i) + "  " + json_object.get(json_object.names().getString(i)));
                    }
                    this.adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Error Josn Array Parser: " + e.toString());
                }

                try {
                    JSONObject json_object2 = jsonObject.getJSONObject("ERROR_FULL");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Array Dimension: " + json_object2.length());
                    this.DTC_code = new String[json_object2.length()];
                    this.DTC_Full_List.clear();
                    for (int i2 = 0; i2 < json_object2.names().length(); i2++) {
                        this.DTC_code[i2] = json_object2.names().getString(i2);
                        JSONArray temp2 = json_object2.getJSONArray(json_object2.names().getString(i2));
                        this.DTC_Full_Description = new String[temp2.length()][3];
                        for (int j = 0; j < temp2.length(); j++) {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "Dtc Description[" + j + "]: " + temp2.getString(j));
                            String substring = temp2.getString(j);
                            String[] temp_replace = substring.split("\",\"|\\[\"|\"\\]");
                            for (int k = 1; k < temp_replace.length; k++) {
                                this.DTC_Full_Description[j][k - 1] = temp_replace[k];
                            }
                            for (int k2 = 0; k2 < this.DTC_Full_Description[j].length; k2++) {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "Dtc Description Item[" + k2 + "] :" + this.DTC_Full_Description[j][k2]);
                            }
                        }
                        this.DTC_Full_List.add(this.DTC_Full_Description);
                    }
                } catch (Exception e3) {
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Error Josn Array Parser: " + e3.toString());
                }

                try {
                    // Keeping DTC_LOG lets a later send in log mode push this stored reading
                    // again.
                    DTC_Log_message = jsonObject.getString("DTC_LOG");
                } catch (Exception e3) {
                    DTC_Log_message = "";
                }

                try {
                    demo = jsonObject.getString("DEMO");
                } catch (Exception e3) {
                    demo = "";
                }


                try {
                    kess3 = jsonObject.getBoolean("kess3");
                }catch (Exception e){
                    kess3 = false;
                }

                try {
                    OldTool = jsonObject.getBoolean("OldTool");
                }catch (Exception e){
                    OldTool = false;
                }
                return true;
            } catch (Exception e5) {
                e5.printStackTrace();
                return false;
            }
    }

    /**
     * Opens the detail dialog for one code, with sheet 0 already rendered by the caller as
     * description, plus index into DTC_Full_List; next and back page through the code's other
     * sheets.
     */
    private void Show_DTC_detail(String description,String code,int index){
        AlertDialog.Builder builder = new AlertDialog.Builder(DTCActivity.this);
        View view1 = getLayoutInflater().inflate(R.layout.dtc_description, null);
        builder.setView(view1);
        Log.i("CELESTE-DIAGNOSTIC-LOG","MESSAGE HTML: " + description);
        final WebView webview = view1.findViewById(R.id.webview);
        final TextView dtc_conteggio = view1.findViewById(R.id.dtc_sheet);
        final ImageView back_button = view1.findViewById(R.id.back_button);
        final ImageView next_button = view1.findViewById(R.id.next_button);
        // The sheets of the tapped code; the handlers below index into this array and never read
        // the shared list again.
        final String [][] DTC_Description = DTC_Full_List.get(index);
        index_sheet = 0;
        sheet_length = DTC_Description.length;
        // The counter shows a one-based position, for example "1/3" for the first of three sheets.
        dtc_conteggio.setText( (index_sheet + 1) + "/" + sheet_length  );

        // The HTML goes in as a string with an empty base URL, so only the markup and inline
        // styles in the text are shown.
        webview.loadDataWithBaseURL("" , description,"text/html", "UTF-8", "");
        // Next moves one sheet forward and renders it with the same rewriting as the list tap.
        next_button.setOnClickListener(v -> {
            index_sheet = index_sheet + 1;
            Log.i("CELESTE-DIAGNOSTIC-LOG","Index next: " + index_sheet);
            if(index_sheet <= sheet_length - 1){
                dtc_conteggio.setText( (index_sheet + 1) + "/" + sheet_length  );
                String full_message = ("<span style=\"font-weight: bold; font-size:18px; color:#F00; \">" + "Descrizione: " + "</span><br>" +
                        DTC_Description[index_sheet][0]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                        .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                        .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                String full_problem = ("<br><br>" + "<span style=\"font-weight: bold; font-size:18px; color:red; \">" + "Problema: " + "</span><br>" +
                        DTC_Description[index_sheet][1]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                        .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                        .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                Log.i("CELESTE-DIAGNOSTIC-LOG","Temp Problem: " + full_problem);
                String full_solution = ("<br><br>" + "<span style=\"font-weight: bold; font-size:18px; color:red; \">" + "Soluzione: " + "</span><br>" +
                        DTC_Description[index_sheet][2]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                        .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                        .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                // Paging shows the description, the problem and the solution of each sheet.
                webview.loadDataWithBaseURL("" , full_message + full_problem + full_solution,"text/html", "UTF-8", "");
            }else{
                // Past the last sheet the index is clamped back. With 3 sheets and index 2, next
                // makes it 3, which fails the check, so it returns to 2 and nothing changes.
                index_sheet = sheet_length - 1;
            }
        });

        // Back moves one sheet back. Before sheet 0 the index is reset to 0, so a later next shows
        // sheet 1.
        back_button.setOnClickListener(v -> {
            index_sheet = index_sheet - 1;
            Log.i("CELESTE-DIAGNOSTIC-LOG","Index back: " + index_sheet);
            if(index_sheet >= 0) {
                dtc_conteggio.setText( (index_sheet + 1) + "/" + sheet_length  );
                String full_message = ("<span style=\"font-weight: bold; font-size:18px; color:#F00; \">" + "Descrizione: " + "</span><br>" +
                        DTC_Description[index_sheet][0]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                        .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                        .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                String full_problem = ("<br><br>" + "<span style=\"font-weight: bold; font-size:18px; color:red; \">" + "Problema: " + "</span><br>" +
                        DTC_Description[index_sheet][1]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                        .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                        .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                Log.i("CELESTE-DIAGNOSTIC-LOG","Temp Problem: " + full_problem);
                String full_solution = ("<br><br>" + "<span style=\"font-weight: bold; font-size:18px; color:red; \">" + "Soluzione: " + "</span><br>" +
                        DTC_Description[index_sheet][2]).replace("\\/","/").replaceAll("<span>1","<span><br><br>" + "1").replaceAll("<span>2","<span><br><br>" + "2").replaceAll("<span>3","<span><br><br>" + "3").replaceAll("<span>4","<span><br><br>" + "4").replaceAll("<span>5","<span><br><br>" + "5")
                        .replaceAll("<span>6","<span><br><br>" + "6").replaceAll("<span>7","<span><br><br>" + "7").replaceAll("<span>8","<span><br><br>" + "8").replaceAll("<span>9","<span><br><br>" + "9").replaceAll("<span>10","<span><br><br>" + "10")
                        .replaceAll("<span>nota:","<span><br><br>" + "nota:").replaceAll("<img>","").replaceAll(">> ",">" +  "<br>> ");
                webview.loadDataWithBaseURL("" , full_message + full_problem + full_solution,"text/html", "UTF-8", "");
            }else{
                index_sheet = 0;
            }
        });

        // The empty listener still closes the dialog when OK is pressed.
        builder.setPositiveButton("OK", (dialog, which) -> {

        });
        final AlertDialog alert = builder.create();
        alert.setTitle( code );
        // Asks for the soft keyboard to be shown when the dialog window opens.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        alert.setIcon(R.mipmap.ic_launcher);
        alert.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.mipmap.ic_launcher);
        alert.show();
    }

    /**
     * Builder for the waiting dialog: a bare ProgressBar under a fixed title.
     */
    private AlertDialog.Builder getDialogProgressBar() {
        Log.i("CELESTE-DIAGNOSTIC-LOG", "Show Progress Dialog");
        AlertDialog.Builder dialog = new AlertDialog.Builder(DTCActivity.this);
        dialog.setTitle("Attendere Connessione con il Server...");
        final ProgressBar progressBar = new ProgressBar(DTCActivity.this);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setView(progressBar);
        // Not cancelable, so the user can't dismiss it; it closes only through
        // Show_Progress_Dialog(false) or the dismiss calls in Show_Response.
        dialog.setCancelable(false);
        return dialog;
    }
}
