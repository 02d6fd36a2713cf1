package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Preferences.DTCLog;
import static com.welrevio.celestelabdiagnostic.Preferences.Log_Selected;
import static com.welrevio.celestelabdiagnostic.Preferences.Log_Status;
import static com.welrevio.celestelabdiagnostic.Preferences.Number_Log;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists stored DTC logs as "plate   timestamp" rows; tapping a row turns log mode on, saves the
 * row's log index and opens DTCActivity.
 */
public class DTCListActivity extends AppCompatActivity {

    private Preferences mPrefer = new Preferences(this);
    private ToastHandler mToastHandler = new ToastHandler(this);

    private ImageView back_button;

    private ListView dtc_log_list;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> arrayList;
    /** The stored log index of each row, since entries that do not parse get no row. */
    private ArrayList<Integer> log_index_list;

    private JSONArray dtc_vehicle;

    /**
     * Overwritten on every onCreate, so it points at the most recently created instance.
     */
    public static Activity DTClistActivity_activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dtc_list_activity);

        // Activity Reference
        DTClistActivity_activity = this;

        // Referenze Views
        back_button = findViewById(R.id.back_button);
        dtc_log_list = findViewById(R.id.dtc_log_list);

        // Creo Lista DTC
        arrayList = new ArrayList<>();
        log_index_list = new ArrayList<>();
        dtc_vehicle = new JSONArray();
        // Adattatore della lista da utilizzare
        adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item, arrayList);
        // Imposto l'adattatore per la lista
        dtc_log_list.setAdapter(adapter);

        /**
         *  Item Listener per Lista
         */
        dtc_log_list.setOnItemClickListener((parent, view, position, id) -> {

            Log.i(Costanti.LOG_TAG, "DTC List Position click: " + position);

            mPrefer.setbool(Log_Status, true);
            // The row's own log index, since a skipped entry shifts all later rows by one.
            mPrefer.setint(Log_Selected, log_index_list.get(position));
            // Apro l'activity per le DTC
            Intent intent = new Intent(this, DTCActivity.class);
            startActivity(intent);
        });

        back_button.setOnClickListener(view -> {
            finish(); // Chiudo l'activity
        });

        Read_Log_List();

    }

    /**
     *  Lettura dei log delle recenti dtc espresse nel veicolo
     */
    private void Read_Log_List(){

        // Numero dei log memorizzati
        int Number_log = mPrefer.getint(Number_Log);
        // getint throws NumberFormatException when NUMBERLOG was never stored, because the missing
        // value comes back as the text "null".
        Log.i(Costanti.LOG_TAG, "Number Log: " + Number_log);

        // The bound is inclusive: with Number_log = 3, indexes 0 to 3 are read, four entries.
        for (int index=0; index<=Number_log; index++){

            // Legggo il log json
            String log = mPrefer.getindex(DTCLog, index);

            Log.i(Costanti.LOG_TAG, "Index Json: " + (Number_log - index));
            Log.i(Costanti.LOG_TAG, "DTC Json Log: " + log);
            try {
                // A missing entry comes back as the text "null", which is not a JSON object, so
                // JSONException is caught and that index is skipped.
                JSONObject jsonobject = new JSONObject(log);

                // Read auto json array
                dtc_vehicle = jsonobject.getJSONArray("AUTO");

                Log.i(Costanti.LOG_TAG, "Array Auto Dimension: " + dtc_vehicle.length());
                // Only the first vehicle in "AUTO" is shown; an empty array throws JSONException
                // here and the entry is skipped.
                JSONObject jsonvehicle = dtc_vehicle.getJSONObject(0);

                try {
                    // A missing "targa" or "timestamp" skips just this entry through the inner
                    // catch.
                    String log_info = jsonvehicle.getString("targa") +
                            "   " + jsonobject.getString("timestamp");

                    // Aggiungo un nuovo Item alla lista
                    arrayList.add(log_info);
                    log_index_list.add(index);

                }catch (Exception e1){
                    continue;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Notifico l'utilizzo dell'adattatore dei dati usati nei nel client dell'adattatore
        adapter.notifyDataSetChanged();

    }

}
