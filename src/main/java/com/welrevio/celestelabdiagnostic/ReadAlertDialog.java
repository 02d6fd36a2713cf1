/*
 * Stops the ModuloBt service, then shows a non-cancellable warning asking the user to switch the
 * dashboard off and on before a DTC read. AVANTI stores a BLE_READ_DTC command, shows
 * MainActivity's progress dialog and starts ModuloBt again. INDIETRO shows a cancellation toast
 * instead. Both buttons finish this activity.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Costanti.BLE_READ_DTC;
import static com.welrevio.celestelabdiagnostic.Costanti.SHOW_PERIOD;
import static com.welrevio.celestelabdiagnostic.Preferences.BLE_Command;
import static com.welrevio.celestelabdiagnostic.Preferences.Log_Status;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class ReadAlertDialog extends AppCompatActivity {

    private Preferences mPrefer = new Preferences(this);
    private ToastHandler mToastHandler = new ToastHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.alertdialogactivity);

        // Stop modulo bt
        if(ServiceTools.isServiceRunning(this, ModuloBt.class)){
            stopService(new Intent(this, ModuloBt.class));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("AVANTI", (dialog, which) -> {
            dialog.dismiss();
            finish();
            // Apro il progressBar
            if(!MainActivity.progressDialog.isShowing()) MainActivity.progressDialog.show();

            // Log mode is turned off and the read command is stored before the service is started
            // below.
            mPrefer.setbool(Log_Status, false);
            mPrefer.set(BLE_Command, BLE_READ_DTC);

            // Start Modulo Bt
            Intent intent = new Intent(this, ModuloBt.class);
            // The service is stopped unconditionally first, and the running check below then
            // starts it only if it no longer appears in the running list.
            stopService(intent);

            if (!ServiceTools.isServiceRunning(this, ModuloBt.class)) {
                // From Android 8.0 (API 26), a service started from the background must use
                // startForegroundService, which also requires the service to call startForeground
                // shortly after.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            }


        });
        builder.setNegativeButton("INDIETRO", (dialog, which) -> {
            dialog.dismiss();
            mToastHandler.showToast("Operazione Annullata", SHOW_PERIOD); // Operazione annullata
            finish();
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("ATTENZIONE!");
        dialog.setMessage("PER ESEGUIRE QUESTA PROCEDURA:\n" +
                "1) SPEGNERE E RIACCENDERE IL QUADRO;\n\n" +
                "PREMERE AVANTI PER CONTINUARE.\n" +
                "PREMERE INDIETRO PER USCIRE.");
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setIcon(R.drawable.icon);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        dialog.show();

    }

}
