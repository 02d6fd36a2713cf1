/*
 * Shows a full-screen splash, copies stored settings from their defaults on first run, and after a
 * two-second timer either asks for a username or goes straight to the permission check. A username
 * is checked by an HTTPS request, and an accepted one is saved before permissions are requested.
 * When every needed permission is already granted the main screen opens at once; otherwise the
 * system request is made and onRequestPermissionsResult opens it once location and Internet are
 * granted. Each failure or refusal on the login path shows a toast and closes the activity.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Costanti.SHOW_PERIOD;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashScreen extends Activity
{
    /**
     * Total splash length in milliseconds; with the 200 ms interval below, onTick fires about
     * every 200 ms and is ignored, so only onFinish matters.
     */
    private static int SPLASH_TIME_OUT = 2000;
    private static int SPLASH_TIME_OUT_INTERVAL = 200;
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    private static final int ENABLE_REQUEST_LOCATION = 3;

    /**
     * Held so onDestroy can cancel it; stays null when onCreate returns early on a device without
     * Bluetooth LE.
     */
    private CountDownTimer
            CDT;

    private Preferences
            mPrefer = new Preferences(this);
    private ToastHandler
            mToastHandler = new ToastHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hides the status bar and keeps the display awake while this activity is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splashscreen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Only the literal "false" keeps the saved settings and just logs them; any other value,
        // as on the first launch or after a reset, copies every default over its live key.
        if(mPrefer.get("DEFAULT_CONFIGURATION").equals("false"))
        {
            Log.i("CELESTE-DIAGNOSTIC-LOG", "UserName: " + mPrefer.get("USERNAME"));
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Targa: " + mPrefer.get("TARGA"));
            Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE_Command: " + mPrefer.get("BLE_COMMAND"));
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Log Index: " + mPrefer.get("INDEXLOG"));
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Number Log: " + mPrefer.get("NUMBERLOG"));
        }
        else
        {
            //Preferences Default
            String defaultUserName = mPrefer.get_default("USERNAME");
            mPrefer.set("USERNAME", defaultUserName);
            Log.i("Default UserName", defaultUserName);

            String defaultTarga = mPrefer.get_default("TARGA");
            mPrefer.set("TARGA", defaultTarga);
            Log.i("Default Targa", defaultTarga);

            String defaultBleCommand = mPrefer.get_default("BLE_COMMAND");
            mPrefer.set("BLE_COMMAND", defaultBleCommand);
            Log.i("Default BLE Command", defaultBleCommand);

            String defaultLogIndex = mPrefer.get_default("INDEXLOG");
            mPrefer.set("INDEXLOG", defaultLogIndex);
            Log.i("Default Log Index", defaultLogIndex);

            String defaultNumberLog = mPrefer.get_default("NUMBERLOG");
            mPrefer.set("NUMBERLOG", defaultNumberLog);
            Log.i("Default Number Log", defaultNumberLog);

            // Written only after all five copies, so a copy cut short before this line is redone
            // on the next launch.
            mPrefer.set("DEFAULT_CONFIGURATION", "false");
        }

        // Checked after the defaults are written, so they are stored even on a device without
        // Bluetooth LE; returning here keeps Start_Procedure and its timer from ever starting.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            mToastHandler.showToast(getResources().getString(R.string.device_no_support), SHOW_PERIOD);
            finish();
            return;
        }

        Start_Procedure();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A splash closed before its two seconds neither prompts nor opens the main screen.
        if (CDT != null)
        {
            CDT.cancel();
        }
    }

    /**
     * Starts the one-shot timer; everything after the splash runs from its onFinish on the main
     * thread.
     */
    private void Start_Procedure()
    {
        CDT = new CountDownTimer(SPLASH_TIME_OUT,SPLASH_TIME_OUT_INTERVAL)
        {

            @Override
            public void onTick(long millisUntilFinished) {
                // No action needed
            }

            @Override
            public void onFinish()
            {
                // A stored username containing the text "null" opens the login dialog; any other
                // value skips straight to the permission check.
                if(mPrefer.get("USERNAME").contains("null"))
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                    final View customLayout = getLayoutInflater().inflate(R.layout.user_code_dialog, null);
                    builder.setView(customLayout);

                    TextView first_text = customLayout.findViewById(R.id.first_text);
                    EditText first_edittext = customLayout.findViewById(R.id.first_edit_text);

                    first_text.setText("Inserisci la tua USERNAME, che trovi nella scheda clienti all'interno della valigetta, la stessa utilizzata per entrare nel CELESTELAB");
                    first_edittext.setHint("UserName");

                    builder.setPositiveButton("OK", ((dialog, which) ->
                    {
                        dialog.dismiss();

                        // Read when OK is pressed, not when the dialog is built; an empty entry is
                        // still sent.
                        String username = first_edittext.getText().toString();
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "Client Code: " + username);

                        try
                        {
                            // URLEncoder turns spaces into plus signs and escapes reserved
                            // characters, so a name such as "ab c&d" is appended as "ab+c%26d".
                            String url = Costanti.url_user + URLEncoder.encode(username, "UTF-8");

                            // The answer is handled in onPostExecute, which runs on the UI thread once
                            // the request is done, so the screen does not wait for the network; an
                            // exception from the encoding lands in the catch below and closes the
                            // activity.
                            new Gethttpsdata()
                            {
                                @Override
                                protected void onPostExecute(String resultHttpsRequest)
                                {
                                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Result https request: " + resultHttpsRequest);

                                    // Any answer containing "true" accepts the name, which is
                                    // saved before permissions are asked so it is kept even if the
                                    // user then refuses them.
                                    if(resultHttpsRequest.contains("true"))
                                    {
                                        mPrefer.set("USERNAME", username);

                                        // True only when nothing is left to ask; false means a
                                        // system request is now pending and
                                        // onRequestPermissionsResult continues from there.
                                        if(checkAndRequestPermissions())
                                        {
                                            Init_Activity();
                                        }
                                    }
                                    else
                                    {
                                        mToastHandler.showToast("UserName non valida", SHOW_PERIOD);

                                        finish();
                                    }
                                }
                            }.execute(url);
                        }
                        catch (Exception loginError)
                        {
                            Log.e("CELESTE-DIAGNOSTIC-LOG", "Error Login: "+loginError.toString());
                            mToastHandler.showToast("Errore i Connessione", SHOW_PERIOD);
                            finish();
                        }
                    }));
                    // Refusing to give a username ends the start-up here.
                    builder.setNegativeButton("NO", ((dialog, which) ->
                    {
                        dialog.dismiss();

                        mToastHandler.showToast("Operazione Annullata", SHOW_PERIOD);
                        finish();
                    }));

                    // Not cancelable and immune to outside taps, so only OK or NO can close it,
                    // and each of them decides what happens next.
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setTitle("Credenziali Cliente");
                    // Opens the soft keyboard with the dialog so the name can be typed at once.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    alertDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
                    alertDialog.setIcon(R.drawable.icon);
                    alertDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);
                    alertDialog.show();
                }
                else
                {
                    if(checkAndRequestPermissions())
                    {
                        Init_Activity();
                    }
                }
            }
        }.start();
    }

    /**
     * Finishing after startActivity removes the splash from the back stack, so Back from the main
     * screen does not return here.
     */
    private void Init_Activity()
    {
        Intent i = new Intent(SplashScreen.this, MainActivity.class);
        startActivity(i);

        finish();
    }

    /**
     * Returns true without asking anything below Android 6, where permissions are granted at
     * install. From Android 6 on it checks each permission, asks for every missing one in a single
     * request and returns false, leaving the next step to onRequestPermissionsResult. For example,
     * if only READ_CONTACTS is missing, the request holds just that entry and the method returns
     * false.
     */
    private boolean checkAndRequestPermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permissionBluetooth = ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH);
            int permissionAccessLocationFine = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionInternet = ContextCompat.checkSelfPermission(this,android.Manifest.permission.INTERNET);
            int permissionContacts = ContextCompat.checkSelfPermission(this,android.Manifest.permission.READ_CONTACTS);
            int permissionLocationCorse = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION);
            // On releases without this permission the default counts as granted.
            int permissionLocationBack = PackageManager.PERMISSION_GRANTED;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                permissionLocationBack = ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            // Bluetooth connect and scan exist only from Android 12, so below that they count as
            // granted and are never asked for.
            int permissionBleConnect = PackageManager.PERMISSION_GRANTED;
            int permissionBleScan = PackageManager.PERMISSION_GRANTED;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                permissionBleConnect = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
                permissionBleScan = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);
            }

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (permissionBluetooth != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(android.Manifest.permission.BLUETOOTH);

            if (permissionAccessLocationFine != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionInternet != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(android.Manifest.permission.INTERNET);

            if (permissionContacts != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(android.Manifest.permission.READ_CONTACTS);

            if (permissionLocationCorse != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);

            // From Android 11 the system refuses a request that asks for background location together
            // with the foreground one, so there it is asked for only once fine location is granted.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (permissionLocationBack != PackageManager.PERMISSION_GRANTED)
                    && (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || permissionAccessLocationFine == PackageManager.PERMISSION_GRANTED))
                listPermissionsNeeded.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                if (permissionBleConnect != PackageManager.PERMISSION_GRANTED)
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_CONNECT);

                if (permissionBleScan != PackageManager.PERMISSION_GRANTED)
                    listPermissionsNeeded.add(Manifest.permission.BLUETOOTH_SCAN);
            }

            if (!listPermissionsNeeded.isEmpty())
            {
                // The request is asynchronous; its answer arrives in onRequestPermissionsResult
                // under REQUEST_ID_MULTIPLE_PERMISSIONS.
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
                return false;
            }
        }

        return true;
    }

    /**
     * Decides the next step after the system request. Only fine location, coarse location and
     * Internet decide whether the main screen opens; the Bluetooth entries are filled in but not
     * tested, so refusing BLUETOOTH_SCAN alone still leads to Init_Activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                // Entries start at PERMISSION_GRANTED, so a permission absent from this request
                // counts as already granted. If only INTERNET was asked, the location entries
                // stay granted.
                Map<String, Integer> perms = new HashMap<>();

                // Initialize the map with all versions compatible permissions
                perms.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(android.Manifest.permission.INTERNET, PackageManager.PERMISSION_GRANTED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    perms.put(Manifest.permission.BLUETOOTH_CONNECT, PackageManager.PERMISSION_GRANTED);
                    perms.put(Manifest.permission.BLUETOOTH_SCAN, PackageManager.PERMISSION_GRANTED);
                }

                // An empty result, as when the request is interrupted, does nothing and leaves the
                // splash on screen.
                if (grantResults.length > 0)
                {
                    // Answers overwrite the defaults by name, so each tested entry reflects the
                    // user's choice whenever it was part of this request.
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && perms.get(android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.d("Permission", "Bluetooth Admin, location services and Internet permission granted");

                        Init_Activity();
                    }
                    else
                    {
                        Log.d("Permission", "Some permissions are not granted ask again ");

                        //If a rationale can be shown, ask again explaining the usage of the permissions
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.BLUETOOTH_ADMIN) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.INTERNET))
                        {
                            // Both buttons share the listener, but only OK asks again; CANCEL just
                            // closes the dialog and leaves the splash waiting.
                            showDialogOK("Bluetooth. Internet and Location Services Permission required for this app", (dialog, which) ->
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        checkAndRequestPermissions();
                                        break;
                                }
                            });
                        }
                        else
                        {
                            //"Never ask again" was checked, so point the user to the settings
                            mToastHandler.showToast("Go to settings and enable permissions", SHOW_PERIOD);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows the toast for ENABLE_REQUEST_LOCATION whatever resultCode says; other codes are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case (ENABLE_REQUEST_LOCATION):
            {
                Log.i("PERMISSION", "GPS LOCATION ENABLED");
                mToastHandler.showToast("GPS ENABLED", SHOW_PERIOD);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives OK and CANCEL the same listener, so the listener must tell them apart by its which
     * argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener)
    {
        new AlertDialog.Builder(SplashScreen.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("CANCEL", okListener)
                .create()
                .show();
    }
}
