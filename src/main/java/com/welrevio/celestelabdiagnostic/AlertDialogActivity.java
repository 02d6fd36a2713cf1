/*
 * Stops the ModuloBt service if it is running, then shows a blocking alert whose title and body
 * come from the stored Title_Dialog and Body_Dialog values. The dialog cannot be dismissed by back
 * or an outside touch, so OK is the only way out, and it closes both the dialog and this activity.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Preferences.BLE_DTC_Message;
import static com.welrevio.celestelabdiagnostic.Preferences.Body_Dialog;
import static com.welrevio.celestelabdiagnostic.Preferences.Log_Status;
import static com.welrevio.celestelabdiagnostic.Preferences.OpenDTCActivity;
import static com.welrevio.celestelabdiagnostic.Preferences.Title_Dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AlertDialogActivity extends AppCompatActivity {

    /**
     * Built with the activity itself as context, and it is read only from onCreate and the button
     * handler, after the activity is set up.
     */
    private Preferences mPrefer = new Preferences(this);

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
        builder.setPositiveButton("OK", (dialog, which) -> {
            // Log mode and the stored BLE DTC message are reset only when the OpenDTCActivity flag
            // reads true. An unset flag parses as false, so then nothing is cleared.
            if(mPrefer.getbool(OpenDTCActivity)) {
                mPrefer.setbool(Log_Status, false);
                mPrefer.set(BLE_DTC_Message, "");
            }

            dialog.dismiss();
            finish();
        });

        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Preferences.get returns the literal text "null" for a key that was never written, and
        // that text is what would show here.
        dialog.setTitle(mPrefer.get(Title_Dialog));
        dialog.setMessage(mPrefer.get(Body_Dialog));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setIcon(R.drawable.icon);
        dialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
        dialog.show();
    }

}
