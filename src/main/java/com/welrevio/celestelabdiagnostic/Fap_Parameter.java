/*
 * Scans for a Bluetooth LE device whose name matches Costanti.NAME_BLE, connects to it over GATT
 * and runs a request/response exchange of CR LF terminated text commands. The start button shows a
 * non-cancelable progress dialog and opens a scan window that a Timer closes after SCAN_PERIOD. A
 * match starts connectGatt, and the connection leads to service discovery, which stores the write
 * characteristic, enables notifications on the read characteristic and, 500 ms later, sends the
 * first init command. Each notification containing '>' completes a reply and triggers the next
 * command, first through the init list and then round and round the command list, whose replies
 * fill the ListView. Much of the connection state lives in static fields shared by the scan
 * callbacks, the GATT callback and the timer tasks, and a Google Play services client alongside
 * asks for fine location and logs location updates.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Costanti.SCAN_PERIOD;
import static com.welrevio.celestelabdiagnostic.Costanti.SHOW_PERIOD;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the Play services connection callbacks and location listener so that the client built
 * in setUpGClient reports back to this activity.
 */
public class Fap_Parameter extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private Preferences mPrefer = new Preferences(this);
    private ToastHandler mToastHandler = new ToastHandler(this);
    private GoogleApiClient googleApiClient;
    /**
     * Request code passed to startResolutionForResult when the location settings need the user's
     * change.
     */
    private static final int REQUEST_CHECK_SETTINGS_GPS = 1;
    /**
     * Request code passed to requestPermissions in checkPermissions.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 2;
    private AlertDialog.Builder builder;
    /**
     * Static and not cancelable, so it closes only when code dismisses it: after the last init
     * reply, or when an API 21 scan window ends with no device found.
     */
    public static AlertDialog progressDialog;
    /**
     * Latest fix, from getLastLocation (which may give null) or from onLocationChanged; it is only
     * logged.
     */
    private Location mylocation;
    private ImageView back_button;
    private ListView fap_parameter_list;
    private TextView seleziona_button;
    private TextView start_button;
    private TextView stop_button;
    /**
     * Replies to the command list, backing the ListView adapter; it is changed on the UI thread.
     */
    private ArrayList<String> arrayList;
    /**
     * Commands sent in a loop after init, one per '>'-terminated reply; Index_Command points into
     * it while Init_BLE_Command is false.
     */
    private ArrayList<String> BLE_Array_Command;
    /**
     * Sent once, in order, after each connection; its replies are not shown in the list.
     */
    private ArrayList<String> BLE_Array_Init;
    private ArrayAdapter<String> adapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so the static Build_Packet can write through it; set on the main thread after a
     * match and cleared only by Stop_BLE_Service.
     */
    private static BluetoothGatt mBluetoothGatt;
    /**
     * Collects the notification chunks of the current reply; cleared on a successful write and
     * when a run starts.
     */
    private String message_receiver="";
    private static BluetoothDevice bleDevice;
    /**
     * Holds the scan-window timeout; recreated by Start_BLE_Service, cancelled and set to null by
     * Stop_BLE_Service.
     */
    private Timer timer;
    /**
     * One-shot 500 ms delay between service discovery and the first init command.
     */
    private Timer timerConnection;
    /**
     * True while the init list is being sent; it picks which list Index_Command indexes and keeps
     * init replies out of the list view.
     */
    private boolean Init_BLE_Command = false;
    /**
     * Set after service discovery and cleared on disconnect; the connectToDevice task sends only
     * while it is true.
     */
    private boolean connesso = false;
    /**
     * Position of the command whose reply is awaited, in the list chosen by Init_BLE_Command; it
     * wraps to 0 at the end of either list.
     */
    private Integer Index_Command=0;
    /**
     * Values used: STATE_DISCONNECTED idle, STATE_CONNECTING connect requested, then
     * STATE_CONNECTED or STATE_DISCONNECTED (all BluetoothProfile's).
     */
    private static int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Last command passed to Build_Packet.
     */
    private static String Command_type;
    private static boolean Disconnection_Flag=false;
    /**
     * True from Start_BLE_Service to Stop_BLE_Service; the stop uses it to show the not-found
     * toast only for a run that was actually started.
     */
    private static boolean Start_Service=false;
    /**
     * Starts true and changes only on a STATE_OFF or STATE_ON broadcast; Start_BLE_Service refuses
     * to scan while it is false.
     */
    private static boolean Active_BLE = true;
    /**
     * Set when a matching device is handed to connectGatt; reset when an API 21 scan starts while
     * disconnected, on scan failure and on write failure.
     */
    private static boolean Device_found_flag=false;
    private static boolean Active_Keydown=false;
    /**
     * True when this code holds no wake lock from a scan; set false on acquire and back to true
     * after release.
     */
    private boolean Wake = true;
    private final String WakelockTag = "WLOCK TAG";
    private PowerManager.WakeLock wakelock;
    /**
     * Write characteristic found in onServicesDiscovered; Build_Packet writes every command
     * through it.
     */
    private static BluetoothGattCharacteristic mCHw;
    /**
     * True when no scan window is open; the scan routines start a scan only while it is true and
     * clear it, and the timeout task or Stop_BLE_Service sets it back.
     */
    private boolean Start_Scan = true;
    /** The callbacks of the scan that is running, which a stop must name. */
    private ScanCallback mActiveScanCallback;
    /**
     * Same role as mActiveScanCallback, for the scan used before API 21.
     */
    private BluetoothAdapter.LeScanCallback mActiveLeScanCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fap_parameter_layout);

        // Local variable; the mBluetoothManager field keeps its own value and is assigned only
        // inside scanLeDevice21.
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();

        // Registered here and unregistered in onDestroy, so adapter on/off changes update
        // Active_BLE for the whole life of the screen.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Partial lock keeps the CPU running during a scan window; the scan routines acquire it
        // with a timeout.
        wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakelockTag);

        back_button = findViewById(R.id.back_button);
        fap_parameter_list = findViewById(R.id.fap_parameter_list);
        seleziona_button = findViewById(R.id.seleziona_button);
        start_button = findViewById(R.id.start_button);
        stop_button = findViewById(R.id.stop_button);
        arrayList = new ArrayList<String>();
        BLE_Array_Command = new ArrayList<String>();
        BLE_Array_Init = new ArrayList<String>();
        // Init commands, each ending in CR LF, sent one at a time, the next only after a reply
        // containing '>'. There are nineteen entries; after the reply to the last one, the command
        // list begins.
        BLE_Array_Init.add("ATZ\r\n");
        BLE_Array_Init.add("ATPP2CSV01\r\n");
        BLE_Array_Init.add("ATPP2CON\r\n");
        BLE_Array_Init.add("ATPP2DSV01\r\n");
        BLE_Array_Init.add("ATPP2DON\r\n");
        BLE_Array_Init.add("ATZ\r\n");
        BLE_Array_Init.add("ATV1\r\n");
        BLE_Array_Init.add("ATE0\r\n");
        BLE_Array_Init.add("ATL0\r\n");
        BLE_Array_Init.add("ATH0\r\n");
        BLE_Array_Init.add("ATSPB\r\n");
        BLE_Array_Init.add("ATS0\r\n");
        BLE_Array_Init.add("ATAL\r\n");
        BLE_Array_Init.add("ATCP18\r\n");
        BLE_Array_Init.add("ATCRA18DAF110\r\n");
        BLE_Array_Init.add("ATSHDA10F1\r\n");
        BLE_Array_Init.add("ATAT1\r\n");
        BLE_Array_Init.add("ATST99\r\n");
        BLE_Array_Init.add("1003\r\n");
        // Seven commands repeated in order for as long as the connection lasts; the reply to entry
        // i is inserted into arrayList at index i.
        BLE_Array_Command.add("223806\r\n");
        BLE_Array_Command.add("223807\r\n");
        BLE_Array_Command.add("223809\r\n");
        BLE_Array_Command.add("22380A\r\n");
        BLE_Array_Command.add("223808\r\n");
        BLE_Array_Command.add("2218A4\r\n");
        BLE_Array_Command.add("222001\r\n");

        // Created once from the cached builder; the start button shows it.
        progressDialog = getDialogProgressBar().create();

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish leads to onDestroy, which stops scanning and closes the connection.
                finish();
            }
        });

        seleziona_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        start_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                Start_BLE_Service();
            }
        });

        stop_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Stop_BLE_Service();
            }
        });

        updateListView();

        fap_parameter_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Location client first, then a request to turn the adapter on; the resulting STATE_ON
        // broadcast sets Active_BLE.
        setUpGClient();
        setBluetooth(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen ends the scan, the connection and its timers, and the receiver.
        Stop_BLE_Service();
        unregisterReceiver(mReceiver);
    }

    /**
     * Builds a fresh adapter over the same arrayList on the UI thread, so it may be called from
     * timer or GATT threads; it runs at start and after each full pass of the command list.
     */
    private void updateListView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.simple_list_item, arrayList);
                fap_parameter_list.setAdapter(adapter);
            }
        });
    }

    /**
     * Built once and cached in builder, so repeated calls return the same configured builder; the
     * dialog holds only a spinner and the user cannot cancel it.
     */
    public  AlertDialog.Builder getDialogProgressBar() {
        if (builder == null) {
            builder  = new AlertDialog.Builder(this);
            builder.setTitle("Attendere Connessione...");
            final ProgressBar progressBar = new ProgressBar(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            progressBar.setLayoutParams(params);
            builder.setView(progressBar);
            builder.setCancelable(false);
        }
        return builder;
    }


    /**
     * enableAutoManage ties the client's connection to this activity's lifecycle and routes
     * unresolved failures to onConnectionFailed; connect() is also called directly, and
     * onConnected follows on success.
     */
    private synchronized void setUpGClient() {
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, 0, this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
        googleApiClient.connect();
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }
    @Override
    public void onLocationChanged(Location location) {
        // Only logged; the Bluetooth code never reads mylocation.
        mylocation = location;
        if (mylocation != null) {
            Double latitude = mylocation.getLatitude();
            Double longitude = mylocation.getLongitude();
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Latitude: " + latitude + " Longitude: " + longitude);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Every connection of the client goes through the permission check before any location
        // request is made.
        checkPermissions();
    }
    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Does nothing unless the client is connected and fine location is granted. It reads the last
     * known location, asks for updates every 3000 ms at high accuracy, then checks the device's
     * location settings against that same request.
     */
    private void getMyLocation(){
        if(googleApiClient!=null) {
            if (googleApiClient.isConnected()) {
                int permissionLocation = ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                    mylocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setInterval(3000);
                    locationRequest.setFastestInterval(3000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                            .addLocationRequest(locationRequest);
                    builder.setAlwaysShow(true);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                    final PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
                    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                        @Override
                        public void onResult(LocationSettingsResult result) {
                            final Status status = result.getStatus();
                            switch (status.getStatusCode()) {
                                case LocationSettingsStatusCodes.SUCCESS:
                                    // All location settings are satisfied. You can initialize location requests here.
                                    int permissionLocation = ContextCompat
                                            .checkSelfPermission(Fap_Parameter.this,
                                                    Manifest.permission.ACCESS_FINE_LOCATION);
                                    if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
                                        mylocation = LocationServices.FusedLocationApi
                                                .getLastLocation(googleApiClient);
                                    }
                                    break;
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                                    try {
                                        // Show the dialog by calling startResolutionForResult(), and check the result in onActivityResult().
                                        status.startResolutionForResult(Fap_Parameter.this, REQUEST_CHECK_SETTINGS_GPS);
                                    } catch (IntentSender.SendIntentException e) {
                                        //Ignore the error.
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    // Location settings are not satisfied. However, we have no way to fix the settings so we won't show the dialog.
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * When fine location is missing it only asks for it and returns; getMyLocation runs from here
     * only when the permission is already granted.
     */
    private void checkPermissions() {
        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this,
                        listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                        REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        } else {
            getMyLocation();
        }
    }

    /**
     * Uses the default adapter rather than mBluetoothAdapter. It returns the result of enable() or
     * disable(), which only starts the change, and the final state arrives as a broadcast to
     * mReceiver. When no change is needed, for example enable=true with the adapter already on, it
     * logs and returns true.
     */
    private boolean setBluetooth(boolean enable) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = bluetoothAdapter.isEnabled();
        if (enable && !isEnabled) {
            return bluetoothAdapter.enable();
        }
        else if(!enable && isEnabled) {
            return bluetoothAdapter.disable();
        }
        // No need to change Bluetooth state
        Log.i("CELESTE-DIAGNOSTIC-LOG", "SetBluetooth: " + enable);
        return true;
    }

    /**
     * Tracks adapter on/off. An intent without EXTRA_STATE yields BluetoothAdapter.ERROR, which
     * matches no case and changes nothing, and the two turning states are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // Bluetooth has been turned off;
                        Active_BLE = false;
                        mToastHandler.showToast("Bluetooth Disattivato", SHOW_PERIOD);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Bluetooth is turning off;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Bluetooth is on;
                        Active_BLE = true;
                        mToastHandler.showToast("Bluetooth Attivato", SHOW_PERIOD);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        // Bluetooth is turning on
                        break;
                }
            }
        }
    };

    /**
     * Entry point of a run. It resets the connection state and reply buffer, replaces the timer so
     * that a timeout left from an earlier run cannot fire, then opens a scan window with the API
     * 21 scanner or, on older systems, the legacy scan. Exceptions from the scan routines are
     * logged and swallowed.
     */
    private void Start_BLE_Service(){
        if(Active_BLE) {
            Start_Service = true;
            mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
            message_receiver="";
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Start BLE Scanning procedure");
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
            timer = new Timer();
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "ROUTINE SCANSIONE - SCANSIONE ATTIVA...");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "START SCAN ROUTINE API 21");
                            scanLeDevice21(true);
                        } catch (Exception e) {
                            Log.e("CELESTE-DIAGNOSTIC-LOG", "startScanning ignoring: " + e);
                        }
                    } else {
                        try {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "START SCAN ROUTINE API 18");
                            scanLeDevice18(true);
                        } catch (Exception e) {
                            Log.e("CELESTE-DIAGNOSTIC-LOG", "startScanning ignoring: " + e);
                        }
                    }
                }
            } else  {
                // Adapter missing or off: any GATT client left from an earlier connection is
                // disconnected and closed.
                Log.i("CELESTE-DIAGNOSTIC-LOG", "mBluetoothAdapter NOT WORK");
                BLE_Disconnection();
            }
        }
        else {
            mToastHandler.showToast("Attivare Bluetooth", SHOW_PERIOD);
        }
    }

    /**
     * Stops the scan with the routine that matches the API level, closes and drops the GATT
     * client, and cancels the timer together with its pending timeout. It is also called from
     * onDestroy, and the not-found toast appears only if a run was started and no device matched.
     */
    private void Stop_BLE_Service() {
        Log.i("CELESTE-DIAGNOSTIC-LOG", "Stop BLE Service");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "STOP SCAN ROUTINE API 21");
                scanLeDevice21(false);
            } catch (Exception e) {
                Log.e("CELESTE-DIAGNOSTIC-LOG", "stopScanning ignoring: " + e);
            }
        } else {
            try {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "STOP SCAN ROUTINE API 18");
                scanLeDevice18(false);
            } catch (Exception e) {
                Log.e("CELESTE-DIAGNOSTIC-LOG", "stopScanning ignoring: " + e);
            }
        }
        // disconnect then close releases the client; setting it to null makes later Build_Packet
        // calls skip the write.
        if(mBluetoothGatt!= null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        if(timer!=null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        // The cancelled timeout would have allowed the next scan, so the stop does it.
        Start_Scan = true;

        if(!Device_found_flag && Start_Service) {
            mToastHandler.showToast("Dispositivo non Trovato", SHOW_PERIOD);
        }
        Start_Service = false;
    }
    /**
     * Legacy scan, filtered by name inside the callback. With enable true it schedules the timeout
     * on timer and starts a scan if none is open; with false it stops the scan that
     * mActiveLeScanCallback names. A new callback object is built on every call, so only the one
     * stored at start can stop that scan.
     */
    private void scanLeDevice18(final boolean enable){
        BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// onLeScanResult");
                Log.i("CELESTE-DIAGNOSTIC-LOG",device.getName()+" Signal: "+ rssi);
                // A name containing Costanti.NAME_BLE is taken only while mConnectionState is
                // STATE_DISCONNECTED, so one connection attempt at a time.
                if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (device.getName()!= null) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", device.toString());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", device.getName());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "Signal: " + rssi);
                        if(device.getName().contains(Costanti.NAME_BLE)) {
                            bleDevice = device;
                            Device_found_flag = true;
                            // connectGatt is posted to the main looper; autoConnect is true here,
                            // unlike the API 21 path.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), true, mGattCallback);
                                }
                            });
                            // Set at once in the callback, before the posted connect runs, so
                            // further results are ignored until a disconnect resets it.
                            mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "Device Found");
                        }
                        else {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "No Device Found");
                        }
                    }
                    else {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "No Device Name");
                    }

                }
            }
        };
        if (enable) {
            // Timeout: after SCAN_PERIOD it stops the scan, releases the wake lock if this code
            // took it, and reopens the gate for the next scan.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mActiveLeScanCallback != null) {
                        mBluetoothAdapter.stopLeScan(mActiveLeScanCallback);
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "PAUSA SCANSIONE: "+Long.toString(SCAN_PERIOD / 1000)+" secondi");
                        if (!Wake) {
                            try {
                                wakelock.release();
                            } catch (Throwable th) {
                                // ignoring this exception, probably wakeLock was already released
                                Log.e("CELESTE-DIAGNOSTIC-LOG", WakelockTag + " error: " + th);
                            }
                            Log.w("CELESTE-DIAGNOSTIC-LOG", WakelockTag + ": " + "WakeLock Release");
                            Wake = true;
                        }
                    }
                    // Set even when the adapter is off, so a later start is not blocked by a stale
                    // gate.
                    Start_Scan = true;
                }
            }, SCAN_PERIOD);

            if(mBluetoothAdapter!= null && mBluetoothAdapter.isEnabled() && Start_Scan) {
                if (Wake) {
                    // The timeout on acquire releases the lock after SCAN_PERIOD even if the
                    // release in the task is skipped.
                    wakelock.acquire(SCAN_PERIOD);
                    Log.w(WakelockTag, "WakeLock Acquire");
                    Wake = false;
                }
                // Stored before the start so the timeout and the stop path use this same instance.
                mActiveLeScanCallback = mLeScanCallback;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.startScan(mScanCallback) ");
                Start_Scan = false;
            }
            Log.i("CELESTE-DIAGNOSTIC-LOG","DURATA SCANSIONE: "+Long.toString(SCAN_PERIOD / 1000)+" secondi");
        } else {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mActiveLeScanCallback != null) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothAdapter.stopLeScan(mActiveLeScanCallback);
            }
        }
    }

    /**
     * Scan for API 21 and later, filtered by device name in the scanner itself. Control follows
     * scanLeDevice18: enable true schedules a SCAN_PERIOD timeout on timer and opens a scan if
     * Start_Scan allows, and enable false stops the scan named by mActiveScanCallback. A new
     * ScanCallback is built on each call.
     */
    public void scanLeDevice21(final boolean enable) {
        // Read once per call; getBluetoothLeScanner gives null while the adapter is off.
        final BluetoothLeScanner mLEScanner  = mBluetoothAdapter.getBluetoothLeScanner();
        ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Only results arriving while disconnected are acted on; the scan filter already
                // matched the name, so only a null name is rejected here.
                if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (result.getDevice().getName() != null) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// onScanResult " + result.getDevice().getName());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "callbackType: " + String.valueOf(callbackType));
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "result" + result.toString());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "Device Name: " + result.getDevice().getName());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "Signal: " + result.getRssi());
                        bleDevice = result.getDevice();
                        // Connect is posted to the main looper. On M and later the LE transport is
                        // forced and the cache refresh runs on the new client; a high connection
                        // priority is requested afterwards.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "Init Connection");
                                Device_found_flag = true;
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                    mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                                }
                                else {
                                    mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                    refreshDeviceCache(mBluetoothGatt);
                                }
                                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            }
                        });
                        // Set in the callback before the posted connect runs, so later results
                        // from this scan are ignored.
                        mConnectionState = BluetoothProfile.STATE_CONNECTING;
                    }
                }
            }
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// onBatchScanResults");
                for (int i = 0; i < results.size(); i++) {
                    /* When we do receive scan results here, we log them to our debugging Log */
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "ScanResult - Results: " + results.get(i).toString());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// onScanFailed");
                Log.e("CELESTE-DIAGNOSTIC-LOG", "Scan Failed Error Code: " + errorCode);
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start scan as BLE scan with the same settings is already started by the app.' Resuming reconnection from after scan. BLE device: " + String.valueOf(bleDevice) + ", BLE GATT: " + String.valueOf(mBluetoothGatt));
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start scan as app cannot be registered.'");
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start scan due to an internal error.'");
                        break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED:
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start power optimized scan as this feature is not supported.'");
                        break;
                }
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                bleDevice = null;
                Device_found_flag = false;
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Reinit BLE Scan...");
            }
        };

        // When the adapter is on but no scanner was returned, the adapter is fetched again and the
        // calling thread sleeps 5000 ms, logged as 5000 / 1000 = 5 seconds; mLEScanner keeps the
        // value read above.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLEScanner == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            int STOP_PERIOD = 5000;
            Log.i("CELESTE-DIAGNOSTIC-LOG", "STOP SCAN CALLBACK: " + Long.toString(STOP_PERIOD / 1000) + " secondi");
            SystemClock.sleep(STOP_PERIOD);
        }

        if (enable) {
            // 15000 ms scan window; the log prints 15000 / 1000 = 15 seconds.
            // timer must be non-null here. Start_BLE_Service creates it just before calling with
            // true, and Stop_BLE_Service sets it to null.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The stop, report and release steps run only with the adapter on; Start_Scan
                    // is reset either way.
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        if (mLEScanner != null && mActiveScanCallback != null) {
                            // Save to stopScan the previous BLE scan
                            mLEScanner.stopScan(mActiveScanCallback);
                            // Stops and flushes with the callback instance that started the
                            // running scan. Each call to scanLeDevice21 builds a new one.
                            mLEScanner.flushPendingScanResults(mActiveScanCallback);
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                        }
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "bleDeviceFount: " + Device_found_flag);
                        // No match in the window: the user is told, the dialog closes and any
                        // client is closed.
                        if (!Device_found_flag) {
                            mToastHandler.showToast("Dispositivo non Trovato", SHOW_PERIOD);
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            BLE_Disconnection();
                        }
                        // Released only if still held, since the acquire timeout may already have
                        // released it.
                        if (!Wake) {
                            try {
                                if(wakelock.isHeld()) {
                                    wakelock.release();
                                }
                            } catch (Throwable th) {
                                // ignoring this exception, probably wakeLock was already released
                                Log.e("CELESTE-DIAGNOSTIC-LOG", WakelockTag + " error: " + th);
                            }
                            Log.w("CELESTE-DIAGNOSTIC-LOG", WakelockTag + ": " + "WakeLock Release");
                            Wake = true;
                        }
                        Log.i("PAUSA SCANSIONE", Long.toString(SCAN_PERIOD / 1000) + " secondi");
                    }
                    Start_Scan = true;
                }
            }, SCAN_PERIOD);
            // Gate: a call while a window is open still schedules another timeout but starts no
            // new scan.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && Start_Scan) {
                if (Wake) {
                    wakelock.acquire(SCAN_PERIOD);
                    Log.w(WakelockTag, "WakeLock Acquire");
                    Wake = false;
                }
                List<ScanFilter> filters = new ArrayList<ScanFilter>();
                ScanFilter scanFilter  = new ScanFilter.Builder().setDeviceName(Costanti.NAME_BLE).build();
                filters.add(scanFilter);
                ScanSettings settings;
                // On M and later: low latency, every match reported, aggressive matching; older
                // systems set only the scan mode.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).build();
                }
                else {
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                }
                // Device_found_flag is cleared only when no connection is in progress, so a start
                // during a connection attempt keeps its found state.
                if (mLEScanner != null) {
                    if (mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                        Device_found_flag = false;
                    }
                    mActiveScanCallback = mScanCallback;
                    mLEScanner.startScan(filters, settings, mScanCallback);
                }
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.startScan(mScanCallback) ");
                Start_Scan = false;
            }
            Log.i("CELESTE-DIAGNOSTIC-LOG", "DURATA SCANSIONE: " + Long.toString(SCAN_PERIOD / 1000) + " secondi");
        } else {
            // Stops and flushes with the stored callback; nothing happens when the adapter is off
            // or no scan has been started.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                if (mLEScanner != null && mActiveScanCallback != null) {
                    mLEScanner.stopScan(mActiveScanCallback);
                    mLEScanner.flushPendingScanResults(mActiveScanCallback);
                }
            }
        }
    }
    /**
     * Returns the boolean result of the refresh method found by reflection on the client, or false
     * when the lookup or the call throws; the result is logged.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // Hidden API, looked up by reflection
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean refreshed = (Boolean) refresh.invoke(gatt);
                Log.i("CELESTE-DIAGNOSTIC-LOG", "mBluetoothGatt refresh device cache status: " + refreshed);
                return refreshed;
            }
        } catch (Exception e) {
            Log.e("CELESTE-DIAGNOSTIC-LOG", "An exception occured while refreshing device");
        }
        return false;

    }

    /**
     * Replaces any pending delay timer and, 500 ms later on the timer thread, starts the init
     * sequence at index 0 by sending its first command. If the link was lost or no device is set
     * by then, the task does nothing and no retry follows; after sending, the task cancels its own
     * timer.
     */
    private void connectToDevice() {
        if (timerConnection!= null) {
            timerConnection.purge();
            timerConnection.cancel();
            timerConnection = null;
        }
        timerConnection = new Timer();
        int CONNECTION_PERIOD = 500;
        timerConnection.schedule(new TimerTask() {
            @Override
            public void run() {
                if(connesso && bleDevice!= null) {
                    Log.i("BluetoothSendData", "Timer Connection delay 500 ms");
                    Init_BLE_Command = true;
                    Index_Command = 0;
                    Command_type = BLE_Array_Init.get(Index_Command);
                    Build_Packet(Command_type);
                    timerConnection.purge();
                    timerConnection.cancel();
                    timerConnection = null;
                }
            }
        }, CONNECTION_PERIOD);
    }

    /**
     * Disconnects and closes the current client but leaves mBluetoothGatt set; Stop_BLE_Service is
     * what clears the reference.
     */
    private void BLE_Disconnection() {
        if(mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    /**
     * GATT events for every client this activity creates; they arrive on a binder thread, not the
     * UI thread.
     */
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// BluetoothGattCallback");
            Log.i("onConnectionStateChange", "Status: " + status);
            // Status is only logged, except 133, which closes this gatt and connects the device
            // again with a new one.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: GATT_SUCCESS");
                    break;
                case 8:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: 8. Normal if caused by peers moving apart.");
                    break;
                case 22:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: 22. Don't know what this is but have seen it before.");
                    break;
                case 34:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: 34. Don't know what this is but have seen it before.");
                    break;
                case 133:
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Status 133. This may mean the connection was lost because the remote device dropped it. See Android 4.4 bug.");
                    gatt.close();
                    // A closed client cannot connect again. The new one is made once this callback,
                    // whose disconnect branch closes mBluetoothGatt, is done.
                    new Handler(Looper.getMainLooper()).post(() ->
                            mBluetoothGatt = gatt.getDevice().connectGatt(getApplicationContext(), false, mGattCallback));
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: GATT_FAILURE");
                    break;
                default:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Unrecognised status: " + status);
            }
            switch (newState) {
                // Connected: the next step is service discovery, answered by onServicesDiscovered.
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "gattCallback STATE_CONNECTED");
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Connected to GATT server.");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Attempting to start service discovery");
                    gatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // Clearing connesso keeps a pending connectToDevice task from sending.
                    // mConnectionState becomes STATE_DISCONNECTED, which lets the scan
                    // callbacks accept a device again.
                    connesso = false;
                    mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                    // Before API 21 the client is also disconnected explicitly before it is
                    // closed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            gatt.disconnect();
                        } catch (Exception th) {
                            Log.e("CELESTE-DIAGNOSTIC-LOG", "disconnect ignoring: " + th);
                        }
                    }
                    try {
                        gatt.close();
                    } catch (Exception th) {
                        Log.e("CELESTE-DIAGNOSTIC-LOG", "close ignoring: " + th);
                    }
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Disconnected from GATT server.");
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "gattCallback STATE_DISCONNECTED");
                    // Closes mBluetoothGatt as well, which may be this same gatt already closed
                    // above.
                    BLE_Disconnection();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "gattCallback STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "New state: STATE_DISCONNECTING");
                    break;
                default:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Unrecognised new state: " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.w("CELESTE-DIAGNOSTIC-LOG", "BluetoothAdapter waite initialized discovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService gattService : gatt.getServices()) {
                    Log.w("CELESTE-DIAGNOSTIC-LOG", "getSupportedGattService: mBluetoothGatt == " + gattService.getUuid().toString());
                    if(gattService.getUuid().equals(Costanti.UUID_KEY_SERVICE)) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "GATT SERVICE FOUND");
                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            Log.w("CELESTE-DIAGNOSTIC-LOG", "getSupportedGattCharacteristic: mBluetoothGatt == " + gattCharacteristic.getUuid().toString());
                            if (gattCharacteristic.getUuid().equals(Costanti.UUID_WRITE_CHARACTERITIC)) {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "ONETAPS CHARACTERISCTIC WRITE FOUND");
                                mCHw = gattCharacteristic;
                            }
                            if (gattCharacteristic.getUuid().equals(Costanti.UUID_READ_CHARACTERITIC)) {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "ONETAPS CHARACTERISCTIC READ FOUND");
                                // Notification is enabled only if the characteristic supports it:
                                // locally with setCharacteristicNotification, and on the device by
                                // writing ENABLE_NOTIFICATION_VALUE to each of its descriptors.
                                if ((gattCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);
                                    for (BluetoothGattDescriptor dp : gattCharacteristic.getDescriptors()) {
                                        Log.w("CELESTE-DIAGNOSTIC-LOG", "List Descriptor: " + dp.getUuid().toString());
                                        dp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Gatt write descriptor result: " + gatt.writeDescriptor(dp));
                                    }
                                    // The answer arrives in onCharacteristicRead, which only logs
                                    // it.
                                    readCharacteristic(gattCharacteristic);
                                }
                            }
                        }
                    }
                }
                connesso = true;
                connectToDevice();
            } else {
                Log.w("CELESTE-DIAGNOSTIC-LOG", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Success clears message_receiver, so the reply that follows is collected from empty;
            // a failed write tears the link down and marks the device as not found.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Characteristic Writed : " + characteristic.getStringValue(0));
                message_receiver="";
            }
            else {
                Log.e("CELESTE-DIAGNOSTIC-LOG", "Characteristic Write Failed on GATT" );
                mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
                Device_found_flag = false;
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                BLE_Disconnection();
            }
        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i("CELESTE-DIAGNOSTIC-LOG","onCharacteristicRead");
            // Only logged; the bytes are turned into text with the platform default charset.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] msg = characteristic.getValue();
                String data = new String(msg);
                Log.i("CELESTE-DIAGNOSTIC-LOG","Characteristic value: " +data+ " "+ characteristic.getUuid().toString());
            }
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Replies arrive in chunks. Chunks without '>' are appended to message_receiver; a
            // chunk with '>' completes the reply, which is stored if it answers a list command,
            // and then the next command is sent.
            byte[] msg = characteristic.getValue();
            String data = new String(msg);
            Log.i("CELESTE-DIAGNOSTIC-LOG", "String onCharacteristicChanged");
            Log.i("CELESTE-DIAGNOSTIC-LOG","String value: " + data + " " + characteristic.getUuid().toString());
            Log.i("CELESTE-DIAGNOSTIC-LOG","Characteristic hex value: " + byteArrayToHexString(msg)+ " "+
                    characteristic.getUuid().toString());
            // '>' marks the end of a response; send the next command
            if (data.contains(">")) {
                message_receiver+=data;
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Message Receiver: "+message_receiver);
                if(!Init_BLE_Command) {
                    // The list backs the ListView's adapter, so it changes on the UI thread and
                    // the view is told.
                    final int index = Index_Command;
                    final String reply = message_receiver;
                    runOnUiThread(() -> {
                        arrayList.add(index, reply);
                        adapter.notifyDataSetChanged();
                    });
                }
                // Trace: the 19th init reply makes Index_Command 19, equal to the init list size,
                // so init ends, the dialog closes and BLE_Array_Command[0] is sent next. In the
                // command list the 7th reply makes it 7, the list view is rebuilt and command 0 is
                // sent again, so polling never stops on its own.
                Index_Command++;
                if(Init_BLE_Command) {
                    if (Index_Command == BLE_Array_Init.size()) {
                        Init_BLE_Command = false;
                        Index_Command = 0;
                        if(progressDialog.isShowing()){progressDialog.dismiss();}
                    }
                }
                else {
                    if (Index_Command == BLE_Array_Command.size()) {
                        updateListView();
                        Index_Command = 0;
                    }
                }
                if(Init_BLE_Command) {
                    Log.i("CELESTE-DIAGNOSTIC-LOG","Index Init Command: "+String.valueOf(Index_Command));
                    Command_type = BLE_Array_Init.get(Index_Command);
                }
                else {
                    Log.i("CELESTE-DIAGNOSTIC-LOG","Index BLE Command: "+String.valueOf(Index_Command));
                    Command_type = BLE_Array_Command.get(Index_Command);
                }
                // Sent from this callback thread, which Build_Packet first holds for 500 ms.
                Build_Packet(Command_type);
            }
            else {
                message_receiver+= data;
            }
        }

        // Uses mBluetoothGatt, not the gatt passed to the callback, and returns without reading if
        // either the adapter or the client is missing.
        private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Log.w("CELESTE-DIAGNOSTIC-LOG", "BluetoothAdapter not initialized");
                return;
            }
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    };

    /**
     * Sends one command: waits 500 ms on the calling thread, puts the command's bytes into mCHw
     * and writes it if a client exists. It is called from the connectToDevice timer task and from
     * onCharacteristicChanged, and needs mCHw set by service discovery first.
     */
    private static void Build_Packet(String Packet_Command) {
        Log.i("CELESTE-DIAGNOSTIC-LOG","Command : "+Packet_Command+" - length packet: "+Packet_Command.length());
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // getBytes uses the platform default charset; every command in the two lists is plain
        // ASCII.
        mCHw.setValue(Packet_Command.getBytes());
        if(mBluetoothGatt != null) {
            mBluetoothGatt.writeCharacteristic(mCHw);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits in brackets, and & 0xff removes the sign, so
     * {0x41, (byte) 0xFF} gives "[41][ff]" and an empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] array) {
        StringBuilder stringBuilder = new StringBuilder();
        for(byte byteChar : array)
            stringBuilder.append("["+String.format("%02x", byteChar & 0xff)+"]");
        return stringBuilder.toString();
    }
}
