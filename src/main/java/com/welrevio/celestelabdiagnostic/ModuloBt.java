/*
 * Runs one diagnostic session with a Bluetooth LE adapter as a started foreground service. It
 * scans for the adapter by name, connects over GATT and enables notifications on a read
 * characteristic, then sends a fixed chain of text commands; each command goes out only after a
 * reply chunk to the one before it contains '>'. Control goes from onStartCommand through
 * connectToDevice and Start_Scan to scanLeDevice21 or scanLeDevice18, whose scan callback posts
 * the connect and a 15 s deadline. mGattCallback then discovers services, Start_procedure sends
 * the first command, and onCharacteristicChanged picks each next command for Build_Packet to
 * write. The steps share public static fields, chiefly mConnectionState, SCANSIONE, Command_type,
 * mBluetoothGatt and write_charac, and hand results to other screens through preferences. Apart
 * from status 133, which calls stopSelf directly, endings go through close(), which stops the
 * scan, releases the GATT client and stops the service.
 */
package com.welrevio.celestelabdiagnostic;

import static com.welrevio.celestelabdiagnostic.Costanti.SHOW_PERIOD;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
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
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ModuloBt extends Service {

    /**
     * Key-value store this service shares with the screens it opens. It clears and fills
     * BLE_DTC_MESSAGE and writes TITLEDIALOG, BODYDIALOG, OPENDTCACTIVITY, LOGSTATUS and CLEARDTC
     * before opening a screen. It reads BLE_COMMAND to choose between reading and clearing codes.
     * It is built in a field initializer, so it receives the service object before onCreate has
     * run.
     */
    private Preferences mPrefer = new Preferences(this);
    private ToastHandler mToastHandler = new ToastHandler(this);

    /**
     * Device picked by the last accepted scan result. The delayed connect runnable reads it only
     * when it fires, so clearing it in onScanFailed makes a still-pending connect do nothing.
     */
    private BluetoothDevice bleDevice = null;
    /**
     * Fetched in onStartCommand, and fetched again by onScanFailed and by scanLeDevice21 when no
     * scanner is available. Start_Scan dereferences it in a log before its null check, so it must
     * be non-null there; onStartCommand goes on to scan only when it is.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Public and static so Build_Packet and close can reach the connection from any callback. It
     * is set twice: by the connect runnable from connectGatt, and again by the GATT callback on
     * STATE_CONNECTED.
     */
    public static BluetoothGatt mBluetoothGatt;

    public final static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public final static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";

    /**
     * Set by onServicesDiscovered when the write UUID matches. Build_Packet writes every command
     * through it, so no command may be built before discovery has found it.
     */
    public static BluetoothGattCharacteristic write_charac;

    /**
     * Lets the stop branch of Start_Scan run once: that branch clears the flag when it stops, and
     * a start sets it again.
     */
    private boolean Stop_Scan_Flag = true;
    /**
     * Raised by onScanFailed; the next Start_Scan call only clears it and starts nothing.
     */
    private boolean Scan_fail = false;
    /**
     * Cleared when a scan starts and set by an accepted result. The scan-period timer reads it to
     * tell a missing device from one that is still connecting.
     */
    private boolean Found_Device = false;

    /**
     * Raw text of the three code-reading replies, with chunks joined in arrival order. It is
     * emptied on start and again when the count command is sent, so a rerun carries no old chunks.
     */
    private String message_dtc;

    /**
     * True while a scan is wanted. Scan callbacks drop results while it is false, and the
     * scan-period timer stops the scanner only while it is true. Each stop path sets it false.
     */
    public static boolean SCANSIONE = false;

    /**
     * Last packet handed to the write characteristic; each step of the command chain stores here
     * the array that Build_Packet returns.
     */
    public static byte[] BLE_BUFFER = new byte[20];
    /** Runs the session's scan and connect timers; close() drops those still pending. */
    private Handler mHandler = new Handler();
    /** The scanner and the callbacks of the scan that is running, which a stop must name. */
    private BluetoothLeScanner mLEScanner;
    private ScanCallback mActiveScanCallback;
    private BluetoothAdapter.LeScanCallback mActiveLeScanCallback;

    /**
     * Current step of the command chain. onCharacteristicChanged matches it with ==, which
     * compares references. That works because every value is assigned from a string literal, and
     * equal literals are one interned object; a value built at runtime would match no branch.
     */
    public static String Command_type;
    /**
     * Set true whenever a command is queued and false once its write succeeds.
     */
    public static boolean Send_Command = false;

    /**
     * Equals BluetoothProfile.STATE_DISCONNECTED, so mConnectionState can hold either this or the
     * BluetoothProfile constants. The state moves to STATE_CONNECTING when a scan result is
     * accepted and to STATE_CONNECTED in the GATT callback; both timers and the scan callbacks
     * test it.
     */
    private static final int STATE_DISCONNECTED = 0;

    // dati
    public static int mConnectionState = STATE_DISCONNECTED;
    public static int km_h = 0;
    public static int rpm = 0;

    public static boolean connesso = false;
    /**
     * Set true when a command write succeeds and false each time a new command is queued.
     */
    public static boolean enable_read = false;


    /**
     * Runs after onCreate has put the service in the foreground. It empties the stored code text
     * so a screen opened later cannot show a previous session's result, then starts the scan. With
     * no adapter only the error toasts are shown. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("CELESTE-DIAGNOSTIC-LOG", "Bluetooth OnStartCommand");
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        message_dtc = "";
        mPrefer.set("BLE_DTC_MESSAGE", "");

        if (mBluetoothAdapter == null) {
            mToastHandler.showToast("Errore bluetooth non supportato", SHOW_PERIOD);
            mToastHandler.showToast("Errore bluetooth non supportato", SHOW_PERIOD);
        } else {
            connectToDevice();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Started-only service: binding returns null, so other code reaches its state through the
     * public static fields.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Shows the notification with the scan text, in the foreground on O and later, before
     * onStartCommand begins scanning.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CELESTE-DIAGNOSTIC-LOG", "Bluetooth onCreate");
        SetNotification("Scansione Dispositivo");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A session stopped from outside leaves no scan or connect timer to fire later.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Start_Scan takes its start branch only when SCANSIONE is true and the state is disconnected,
     * so both are set first.
     */
    private void connectToDevice() {
        SCANSIONE = true;
        mConnectionState = STATE_DISCONNECTED;
        Start_Scan();
    }

    /**
     * Shared teardown for every outcome: success, timeout, weak signal, disconnect and write
     * failure. It drops the session's pending scan and connect timers, so they cannot call it
     * again; the disconnect callback still may. The null check on mBluetoothGatt makes later calls
     * skip the GATT teardown. It requires MainActivity.progressDialog to be set.
     */
    private void close(boolean stopservice) {
        mHandler.removeCallbacksAndMessages(null);
        MainActivity.progressDialog.dismiss();
        // Stops whichever scan API this platform level uses; the stop passes the callback saved
        // when the scan started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanLeDevice21(false);
        } else {
            scanLeDevice18(false);
        }
        if (mBluetoothGatt != null) {
            Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE Disocnnection");
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE Service Close");
        // stopForeground(true) also removes the notification, and it is called only where
        // SetNotification used startForeground. stopSelf then ends the service, and onDestroy
        // clears the handler again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * Calls, by reflection, the public no-argument method named refresh on the runtime class of
     * gatt and returns its Boolean result. Any exception, such as the method not existing, is
     * logged and gives false. It is called right after connectGatt on Android M and later.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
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
     * Drives the session once a connect is under way. Connection changes start discovery or end
     * the session, and discovery sets up the two characteristics and starts the chain. Write
     * results confirm or abort each command, and notifications advance the chain.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // The parameter named mBluetoothGatt hides the static field: inside this method the bare
        // name is the callback's client, and ModuloBt.mBluetoothGatt names the field. The status
        // switch only logs, except for 133, which closes this client, calls connect on it and
        // stops the service. The state switch below still runs afterwards.
        @Override
        public void onConnectionStateChange(final BluetoothGatt mBluetoothGatt, int status, int newState) {

            Log.i("CELESTE-DIAGNOSTIC-LOG", "onConnectionStateChange Status: " + status + " New State: " + newState);

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: GATT_SUCCESS");
                    break;
                case BluetoothGatt.GATT_FAILURE: {
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: GATT_FAILURE");
                }
                break;
                case 8: {
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: 8. Normal if caused by peers moving apart.");
                }
                break;
                case 19: {
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Status 19.Disconnected by device.");
                }
                break;
                case 22: {
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: 22. Don't know what this is but have seen it before.");
                }
                break;
                case 34: {
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Status: 34. Don't know what this is but have seen it before.");
                }
                break;
                case 133: {
                    Log.e("CELESTE-DIAGNOSTIC-LOG", "Status 133. This may mean the connection was lost because the remote device dropped it. See Android 4.4 bug.");
                    mBluetoothGatt.close();
                    mBluetoothGatt.connect();
                    stopSelf();
                }
                break;
                default: {
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Unrecognised status: " + status);
                }
            }

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "STATE_CONNECTED");
                    // Set before discovery so the 15 s connect timer, when it fires, sees a
                    // connection and leaves the session alone; discovery results arrive in
                    // onServicesDiscovered.
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Connected to GATT server.");
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "Attempting to start service discovery");
                    SetNotification("Dispositivo Connesso");
                    ModuloBt.mBluetoothGatt = mBluetoothGatt;
                    mBluetoothGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "New state: STATE_DISCONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    // The disconnect of this client is attempted only below Lollipop. close() runs
                    // on every version, and its exceptions are logged and ignored. close(true)
                    // then ends the session; it also disconnects and closes the static client if
                    // that is still set.
                    mConnectionState = STATE_DISCONNECTED;
                    mToastHandler.showToast("Dispositivo Disconnesso", SHOW_PERIOD);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            mBluetoothGatt.disconnect();
                        } catch (Exception ignore) {
                            Log.e("CELESTE-DIAGNOSTIC-LOG", "disconnect ignoring: " + ignore);
                        }
                    }
                    try {
                        mBluetoothGatt.close();
                    } catch (Exception ignore) {
                        Log.e("CELESTE-DIAGNOSTIC-LOG", "close ignoring: " + ignore);
                    }
                    close(true);
                    break;
                default:
                    Log.d("CELESTE-DIAGNOSTIC-LOG", "Unrecognised new state: " + newState);
            }
        }

        // Only services with UUID_KEY_SERVICE are used. Within one, the write characteristic is
        // stored, and notifications on the read characteristic are turned on locally and, through
        // its descriptors, at the device. Start_procedure runs once for each matching service,
        // after its characteristics. If none matches no command is sent, and the connect timer
        // does not step in because the state is already connected. A failed discovery is only
        // logged.
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService gattService : gatt.getServices()) {
                    Log.w("CELESTE-DIAGNOSTIC-LOG", "getSupportedGattService: mBluetoothGatt == " + gattService.getUuid().toString());
                    if (gattService.getUuid().equals(Costanti.UUID_KEY_SERVICE)) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "FLYGO GATT SERVICE FOUND");
                        List<BluetoothGattCharacteristic> gattCharacteristics =
                                gattService.getCharacteristics();
                        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "getSupportedGattCharacteristic: mBluetoothGatt == " + characteristic.getUuid().toString());
                            if (characteristic.getUuid().equals(Costanti.UUID_WRITE_CHARACTERITIC)) {
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "FLYGO CHARACTERISCTIC FOUND");
                                write_charac = characteristic;
                            }
                            if (characteristic.getUuid().equals(Costanti.UUID_READ_CHARACTERITIC)) {
                                final int charaProp = characteristic.getProperties();
                                if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    gatt.setCharacteristicNotification(characteristic, true);
                                    List<BluetoothGattDescriptor> listDescriptor =
                                            characteristic.getDescriptors();
                                    // The enable value is written to each descriptor of the read
                                    // characteristic, back to back. writeDescriptor returns false
                                    // when a write cannot be queued, and that result is only
                                    // logged.
                                    for (BluetoothGattDescriptor descriptor : listDescriptor) {
                                        Log.w("CELESTE-DIAGNOSTIC-LOG", "List Descriptor: " + descriptor.getUuid().toString());
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        boolean test = gatt.writeDescriptor(descriptor);
                                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Gatt write descriptor result: " + test);
                                    }
                                }
                            }
                        }
                        Start_procedure();
                    }
                }
            } else {
                Log.w("CELESTE-DIAGNOSTIC-LOG", "onServicesDiscovered received: " + status);
            }
        }

        // Waits 500 ms on the main looper, then sends the first command, PARAMETER_RESET, if the
        // link is still up; otherwise it shows the disconnected dialog and ends the session. It
        // posts to its own Handler, so close() clearing mHandler does not cancel it.
        private void Start_procedure() {
            final Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.postAtTime(() -> {
                if (mConnectionState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("BluetoothSendData", "Timer Connection delay 500 ms");
                    Command_type = "PARAMETER_RESET";
                    Send_Command = true;
                    BLE_BUFFER = Build_Packet(Command_type);
                } else {
                    mPrefer.setbool("OPENDTCACTIVITY", false);
                    mPrefer.set("TITLEDIALOG", "Dispositivo Disconnesso");
                    mPrefer.set("BODYDIALOG", "Avvicinarsi al Dispositivo e ripetere l'operazione");
                    final Intent alertDialog = new Intent(ModuloBt.this, AlertDialogActivity.class);
                    alertDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(alertDialog);
                    mToastHandler.showToast("Dispositivo Disconnesso", SHOW_PERIOD);
                    close(true);
                }
            }, SystemClock.uptimeMillis() + 500L);
        }

        // A successful write clears Send_Command and sets enable_read; the reply then arrives by
        // notification in onCharacteristicChanged. A failed write disconnects and closes the
        // callback's client and ends the session with a toast.
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] val = characteristic.getValue();
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Caracteristic Writed: " + new String(val));
                Send_Command = false;
                enable_read = true;
            } else {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Characteristic Write Failed on GATT");
                mConnectionState = STATE_DISCONNECTED;
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
                mToastHandler.showToast("Comando non inviato", SHOW_PERIOD);
                close(true);
            }
        }

        // Each notification carries one chunk of the reply, decoded with the platform default
        // charset. A chunk containing '>' ends a reply and moves the chain one step: it sets the
        // next Command_type and flags it, then Build_Packet writes it at once. Chunks without '>'
        // leave the step unchanged, and only the three code steps keep them.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final boolean[] dati_non_trovati = {false};
            final byte[] val = characteristic.getValue();
            String Valore = new String(val);
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Caracteristic Read: *" + new String(val) + "|");
            Log.i("CELESTE-DIAGNOSTIC-LOG", "Length Caracteristic Read: " + Valore.length());

            // Only during the three code-reading steps, a chunk with UNABLE or NO DATA aborts the
            // session with the missing-OBD dialog; each chunk is searched on its own.
            if (Command_type == "PARAMETER_NUMBER_DTC" || Command_type == "PARAMETER_DTC" || Command_type == "PARAMETER_PENDING_DTC") {
                if (Valore.contains("UNABLE")) {
                    dati_non_trovati[0] = true;
                }
                if (Valore.contains("NO DATA")) {
                    dati_non_trovati[0] = true;
                }
            }

            if (dati_non_trovati[0]) {
                mPrefer.setbool("OPENDTCACTIVITY", true);
                mPrefer.set("TITLEDIALOG", "Connessione OBD Assente");
                mPrefer.set("BODYDIALOG", "Controllare che il quadro sia acceso ed il motore spento.");
                final Intent alertDialog = new Intent(ModuloBt.this, AlertDialogActivity.class);
                alertDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alertDialog);
                close(true);
            } else {
                // Main path: RESET, SET_PR, GET_PR, SET_PR_2, ECHO_OFF, INIT_COMMUNICATION, then
                // either BLE_CLEAR_DTC, or NUMBER_DTC, DTC and PENDING_DTC. No step in this chain
                // leads to GET_INFO, EXTENDED_MESSAGE or HEADER_ON; their branches run only if
                // Command_type is given those values from elsewhere.
                if (Command_type == "PARAMETER_RESET") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_SET_PR";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_SET_PR") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_GET_PR";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_GET_INFO") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_GET_PR";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_GET_PR") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_SET_PR_2";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_SET_PR_2") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_ECHO_OFF";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_ECHO_OFF") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_INIT_COMMUNICATION";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_EXTENDED_MESSAGE") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_HEADER_ON";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_HEADER_ON") {
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_INIT_COMMUNICATION";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    }
                } else if (Command_type == "PARAMETER_INIT_COMMUNICATION") {
                    if (Valore.contains(">")) {
                        // BLE_COMMAND is read from preferences at this point, so it must be
                        // stored, non-null, before the service starts. Any value containing
                        // BLE_CLEAR_DTC selects clearing; anything else reads the codes.
                        if (mPrefer.get("BLE_COMMAND").contains("BLE_CLEAR_DTC")) {
                            Command_type = "BLE_CLEAR_DTC";
                            Send_Command = true;
                            enable_read = false;
                            BLE_BUFFER = Build_Packet(Command_type);
                        } else {
                            Command_type = "PARAMETER_NUMBER_DTC";
                            Send_Command = true;
                            enable_read = false;
                            // The buffer is emptied just before the first code command, so the
                            // final text starts with its reply.
                            message_dtc = "";
                            BLE_BUFFER = Build_Packet(Command_type);
                        }
                    }
                } else if (Command_type == "PARAMETER_NUMBER_DTC") {
                    // The chunk is appended before the '>' test, so each reply is kept whole,
                    // prompt included; the else branch keeps the same step.
                    message_dtc = message_dtc + Valore;
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_DTC";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    } else {
                        Command_type = "PARAMETER_NUMBER_DTC";
                    }
                } else if (Command_type == "PARAMETER_DTC") {
                    message_dtc = message_dtc + Valore;
                    if (Valore.contains(">")) {
                        Command_type = "PARAMETER_PENDING_DTC";
                        Send_Command = true;
                        enable_read = false;
                        BLE_BUFFER = Build_Packet(Command_type);
                    } else {
                        Command_type = "PARAMETER_DTC";
                    }
                } else if (Command_type == "PARAMETER_PENDING_DTC") {
                    message_dtc = message_dtc + Valore;
                    if (Valore.contains(">")) {
                        // line feeds are dropped, carriage returns become '@'
                        String messg = "";
                        // For example, the text AB\r\nCD\r> becomes AB@CD@>, so the joined replies
                        // fit on one line with '@' marking each former line end.
                        for (int i = 0; i < message_dtc.length(); i++) {
                            if (message_dtc.charAt(i) != '\n') {
                                messg = message_dtc.charAt(i) != '\r' ? messg + message_dtc.charAt(i) : messg + "@";
                            }
                        }
                        mToastHandler.showToast("Lettura DTC eseguita correttamente", SHOW_PERIOD);
                        // The joined text from all three replies is stored under BLE_DTC_MESSAGE
                        // before the code screen opens, then the session ends.
                        mPrefer.set("BLE_DTC_MESSAGE", messg);
                        final Intent mIntent = new Intent(ModuloBt.this, DTCActivity.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                        close(false); // Finish con dati
                    } else {
                        Command_type = "PARAMETER_PENDING_DTC";
                    }
                } else if (Command_type == "BLE_CLEAR_DTC") {
                    // Clearing ends on the first '>' chunk: two flags are stored, the result
                    // screen opens and the session ends.
                    if (Valore.contains(">")) {
                        mPrefer.setbool("LOGSTATUS", true);
                        mPrefer.setbool("CLEARDTC", true);
                        mToastHandler.showToast("Procedura Cancellazione Eseguita Correttamente", SHOW_PERIOD);
                        final Intent mIntent = new Intent(ModuloBt.this, ReadAlertDialog.class);
                        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mIntent);
                        close(true); // Finish senza dati
                    }
                }
            }
        }
    };

    /**
     * Maps a step name to its fixed byte command and writes it to the write characteristic,
     * returning the array for BLE_BUFFER; each listed command ends with the bytes 10 then 13. A
     * name not listed leaves the array null. Before each write it blocks the calling thread, here
     * the GATT callback or the main looper, for 200 ms, which spaces the commands. write_charac
     * and mBluetoothGatt must both be set.
     */
    private byte[] Build_Packet(String type) {
        Log.e("CELESTE-DIAGNOSTIC-LOG", "Type Packet: " + type);
        byte[] mbyte = null;

        if (type.equals("PARAMETER_RPM")) {
            mbyte = new byte[]{48, 49, 32, 48, 67, 10, 13};
        } else if (type.equals("PARAMETER_SPEED")) {
            mbyte = new byte[]{48, 49, 32, 48, 68, 10, 13};
        } else if (type.equals("PARAMETER_RESET")) {
            mbyte = new byte[]{65, 84, 68, 10, 13};
        } else if (type.equals("PARAMETER_SET_PR")) {
            mbyte = new byte[]{65, 84, 83, 80, 48, 10, 13};
        } else if (type.equals("PARAMETER_GET_PR")) {
            mbyte = new byte[]{65, 84, 68, 80, 10, 13};
        } else if (type.equals("PARAMETER_SET_PR_2")) {
            mbyte = new byte[]{65, 84, 83, 84, 48, 10, 13};
        } else if (type.equals("PARAMETER_GET_INFO")) {
            mbyte = new byte[]{48, 57, 10, 13};
        } else if (type.equals("PARAMETER_ECHO_OFF")) {
            mbyte = new byte[]{65, 84, 69, 48, 10, 13};
        } else if (type.equals("PARAMETER_HEADER_ON")) {
            mbyte = new byte[]{65, 84, 72, 49, 10, 13};
        } else if (type.equals("PARAMETER_NUMBER_DTC")) {
            mbyte = new byte[]{48, 49, 32, 48, 49, 10, 13};
        } else if (type.equals("PARAMETER_EXTENDED_MESSAGE")) {
            mbyte = new byte[]{65, 84, 65, 76, 10, 13};
        } else if (type.equals("PARAMETER_INIT_COMMUNICATION")) {
            mbyte = new byte[]{48, 49, 32, 48, 48, 10, 13};
        } else if (type.equals("PARAMETER_DTC")) {
            mbyte = new byte[]{48, 51, 10, 13};
        } else if (type.equals("PARAMETER_PENDING_DTC")) {
            mbyte = new byte[]{48, 55, 10, 13};
        } else if (type.equals("BLE_CLEAR_DTC")) {
            mbyte = new byte[]{48, 52, 10, 13};
        }

        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        write_charac.setValue(mbyte);
        mBluetoothGatt.writeCharacteristic(write_charac);
        return mbyte;
    }

    /**
     * Chooses among three cases. After a scan failure it only clears Scan_fail. With SCANSIONE
     * set, it starts the scan for this platform level. With SCANSIONE clear, it stops the scan
     * once, guarded by Stop_Scan_Flag. Found_Device is cleared first, so the scan-period timer
     * judges only this attempt.
     */
    private void Start_Scan() {

        Found_Device = false;

        if (!Scan_fail) {
            if (SCANSIONE) {
                Log.d("ROUTINE SCANSIONE", "SCANSIONE ATTIVA..."
                        + (mBluetoothAdapter != null) + " "
                        + mBluetoothAdapter.isEnabled() + " "
                        + (mConnectionState == STATE_DISCONNECTED));
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mConnectionState == STATE_DISCONNECTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        scanLeDevice21(true);
                    } else {
                        scanLeDevice18(true);
                    }
                } else {
                    // With Bluetooth off no scan and no timer start, so the session ends here.
                    close(true);
                }
                Stop_Scan_Flag = true;
            } else {
                Log.d("ROUTINE SCANSIONE", "SCANSIONE DISATTIVA...");
                if (Stop_Scan_Flag) {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        Stop_Scan_Flag = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scanLeDevice21(false);
                        } else {
                            scanLeDevice18(false);
                        }
                        SCANSIONE = false;
                    }
                }
            }
        } else {
            Scan_fail = false;
        }
    }

    /**
     * Each call builds a fresh ScanCallback. Starting posts the scan-period timer first and then
     * starts a scan filtered by exact device name; stopping uses the saved active callback. On an
     * accepted result it posts the connect 500 ms later and a 15 s connect deadline, both on
     * mHandler so close() can drop them.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void scanLeDevice21(final boolean enable) {
        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(final int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);
                if (SCANSIONE && mConnectionState == STATE_DISCONNECTED) {
                    // Only named results are looked at, and only while scanning and disconnected.
                    // A result is accepted only when its RSSI is above RSSI_TH; a reading equal to
                    // the threshold counts as too weak. Too weak ends the session with a dialog.
                    // Strong enough moves the state to connecting, and while that holds, later
                    // results of this scan are ignored.
                    if (result.getDevice().getName() != null) {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", String.valueOf(callbackType));
                        Log.i("CELESTE-DIAGNOSTIC-LOG", result.toString());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", result.getDevice().getName());
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "Signal: " + result.getRssi());
                        // filtro sul segnale
                        if (result.getRssi() > Costanti.RSSI_TH) {
                            Found_Device = true;
                            bleDevice = result.getDevice();
                            SetNotification("Dispositivo Trovato");
                            final Handler mHandler = ModuloBt.this.mHandler;
                            mHandler.postAtTime(() -> {
                                if (bleDevice != null) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // On M and later the link is forced onto LE transport and
                                        // the cached services are refreshed before the
                                        // high-priority request. autoConnect false asks for a
                                        // direct connection now.
                                        mBluetoothGatt = bleDevice.connectGatt(
                                                getApplicationContext(), false,
                                                mGattCallback,
                                                BluetoothDevice.TRANSPORT_LE);
                                        refreshDeviceCache(mBluetoothGatt);
                                    } else {
                                        mBluetoothGatt = bleDevice.connectGatt(
                                                getApplicationContext(), false, mGattCallback);
                                    }
                                    mBluetoothGatt.requestConnectionPriority(
                                            BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                }
                            }, SystemClock.uptimeMillis() + 500L);
                            // connessione attesa per 15 secondi
                            mHandler.postAtTime(() -> {
                                if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                    mToastHandler.showToast("Dispositivo Fuori Raggio", SHOW_PERIOD);
                                    close(true);
                                }
                            }, SystemClock.uptimeMillis() + 15000L);
                            // Set at once, not when the runnable fires, so the scan-period timer
                            // and this callback treat the device as taken during the 500 ms wait.
                            mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE Device Found");
                        } else {
                            mPrefer.setbool("OPENDTCACTIVITY", true);
                            mPrefer.set("TITLEDIALOG", "Connessione OBD Assente");
                            mPrefer.set("BODYDIALOG", "Segnale Bluetooth troppo basso.");
                            final Intent alertDialog = new Intent(ModuloBt.this, AlertDialogActivity.class);
                            alertDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(alertDialog);
                            close(true);
                        }
                    } else {
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "No device Name");
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// onBatchScanResults");
                for (int i = 0; i < results.size(); i++) {
                    Log.i("CELESTE-DIAGNOSTIC-LOG", results.get(i).toString());
                }
            }

            // After logging the reason, it fetches the adapter again and resets SCANSIONE,
            // Scan_fail and bleDevice, but starts no new scan. The scan-period timer, posted
            // before the start, still fires, finds no device and ends the session with the
            // not-found dialog.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e("CELESTE-DIAGNOSTIC-LOG", "BLE// onScanFailed");
                Log.e("CELESTE-DIAGNOSTIC-LOG", "Error Code: " + errorCode);
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED: {
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start scan as BLE scan with the same settings is already started by the app.' " +
                                "Resuming reconnection from after scan. BLE device: " + bleDevice + ", BLE GATT: " + mBluetoothGatt);
                    }
                    break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: {
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start scan as app cannot be registered.'");
                    }
                    break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: {
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start power optimized scan as this feature is not supported.'");
                    }
                    break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: {
                        Log.w("CELESTE-DIAGNOSTIC-LOG", "Reason: 'Fails to start scan due to an internal error.'");
                    }
                }
                Log.e("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter(); // Reinitialize the Bluetooth adapter
                SCANSIONE = true; // Reset scan attempt flag
                Scan_fail = true;
                bleDevice = null; // reset bleDevice to null
                Log.i("CELESTE-DIAGNOSTIC-LOG", "Reinit BLE Scan...");
            }
        };
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (mLEScanner == null) {
                // Bluetooth 모듈이 정상이고 스캔오브젝트가 null 일때 블루투스 어댑터 재 가동시킨다.
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                // The adapter is fetched again, and the scanner once the sleep has blocked the
                // calling thread for 5 s.
                mBluetoothAdapter = mBluetoothManager.getAdapter(); // Reinitialize the Bluetooth adapter
                // This block runs on stop as well as on start, so close() also waits the 5 s when
                // the scanner is missing.
                long sleepTime = 5000L;
                Log.i("CELESTE-DIAGNOSTIC-LOG", Long.toString(sleepTime / 1000) + " secondi");
                SystemClock.sleep(sleepTime);
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }
        if (enable) {
            // Fires after SCAN_PERIOD and stops this call's scan if still scanning. If nothing is
            // connecting and no device was accepted, it opens the code screen, stores the dialog
            // text, opens the not-found dialog and ends the session. If a connection is under way,
            // it leaves the 15 s connect timer in charge.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        if (mLEScanner != null) {
                            if (SCANSIONE) {
                                mLEScanner.stopScan(mScanCallback);
                                mLEScanner.flushPendingScanResults(mScanCallback);
                                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                            }
                        }
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                    }
                    if (mConnectionState == STATE_DISCONNECTED) {
                        if (!Found_Device) {
                            Log.w("CELESTE-DIAGNOSTIC-LOG", "Stop Scan No Device Found");
                            final Intent mIntent = new Intent(ModuloBt.this, DTCActivity.class);
                            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(mIntent);
                            mPrefer.setbool("OPENDTCACTIVITY", true);
                            mPrefer.set("TITLEDIALOG", "Dispositivo non trovato");
                            mPrefer.set("BODYDIALOG", "Controllare il Dispositivo se è Connesso Correttamente alla presa OBD e riprovare");
                            final Intent alertDialog = new Intent(ModuloBt.this, AlertDialogActivity.class);
                            alertDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(alertDialog);
                            close(true);
                        } else {
                            Log.w("CELESTE-DIAGNOSTIC-LOG", "Stop Scan Device Found");
                        }
                        SCANSIONE = false;
                    } else {
                        Log.d("CELESTE-DIAGNOSTIC-LOG", "Stop Scan Attend Connectection to Device...");
                    }
                }
            }, SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD);
            // A scanner still missing starts no scan, and the 15 s timer reports no device found.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mLEScanner != null) {
                // The filter matches the advertised name exactly. From M on, low latency, every
                // matching advertisement and sticky matching are asked for; below M only low
                // latency.
                List<ScanFilter> scanFilters = new ArrayList<>(); // create a List to put all the filters
                ScanFilter scanFilter = new ScanFilter.Builder().setDeviceName(Costanti.NAME_BLE).build(); // Filter by the device name
                scanFilters.add(scanFilter);
                ScanSettings scanSettings =
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                                        .setMatchMode(ScanSettings.MATCH_MODE_STICKY)
                                        .build() :
                                new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                                        .build();
                mActiveScanCallback = mScanCallback;
                mLEScanner.startScan(scanFilters,scanSettings, mScanCallback);
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.startScan(mScanCallback) ");
            }
            Log.i("DURATA SCANSIONE", Long.toString(Costanti.SCAN_PERIOD / 1000) + " secondi");
        } else {
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback)");
                // Stopped with the callback that started the scan; a new one would stop nothing.
                if (mLEScanner != null && mActiveScanCallback != null) {
                    if (SCANSIONE) {
                        mLEScanner.stopScan(mActiveScanCallback);
                        mLEScanner.flushPendingScanResults(mActiveScanCallback);
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mLEScanner.stopScan(mScanCallback) ");
                    }
                }
            }
            SCANSIONE = false;
        }
    }

    /**
     * Legacy scan for platforms below Lollipop. It has no filter and no signal check: any
     * advertised name containing NAME_BLE is accepted. The connect is posted at once, not after
     * 500 ms, with the same 15 s deadline. The scan-period timer reports a missing device with a
     * toast alone, with no dialog.
     */
    private void scanLeDevice18(final boolean enable) {
        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                (device, rssi, scanRecord) -> {
                    Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// onLeScanResult");
                    if (SCANSIONE && mConnectionState == STATE_DISCONNECTED) {
                        if (device.getName() != null) {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", device.toString());
                            Log.i("CELESTE-DIAGNOSTIC-LOG", device.getName());
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "Signal: " + rssi);

                            if (device.getName().contains(Costanti.NAME_BLE)) {
                                Found_Device = true;
                                bleDevice = device;
                                SetNotification("Dispositivo Trovato");
                                final Handler mHandler = ModuloBt.this.mHandler;
                                mHandler.post(() -> {
                                    if (bleDevice != null) {
                                        mBluetoothGatt = bleDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                                    }
                                });
                                // connessione attesa per un tempo massimo (15 secondi)
                                mHandler.postAtTime(() -> {
                                    if (mConnectionState != BluetoothProfile.STATE_CONNECTED) {
                                        mToastHandler.showToast("Dispositivo Fuori Raggio", SHOW_PERIOD);
                                        close(true);
                                    }
                                }, SystemClock.uptimeMillis() + 15000L);
                                // As in the newer scan, set at once so later results of this scan
                                // are ignored while a connect is pending.
                                mConnectionState = BluetoothProfile.STATE_CONNECTING;
                            }
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE Device Found");
                        } else {
                            Log.i("CELESTE-DIAGNOSTIC-LOG", "No device Name");
                        }
                    }
                };

        if (enable) {
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                        Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback) ");
                    }
                    if (mConnectionState == STATE_DISCONNECTED) {
                        if (!Found_Device) {
                            Log.w("CELESTE-DIAGNOSTIC-LOG", "Stop Scan No Device Found");
                            mToastHandler.showToast("Dispositivo non trovato", SHOW_PERIOD);
                            close(true);
                        } else {
                            Log.w("CELESTE-DIAGNOSTIC-LOG", "Stop Scan Device Found");
                            mToastHandler.showToast("Device MPOWER found", SHOW_PERIOD);
                        }
                        SCANSIONE = false;
                    } else {
                        Log.d("ROUTINE SCANSIONE", "Stop Scan Attend Connectection to Device...");
                    }
                }
            }, SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD);
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mActiveLeScanCallback = mLeScanCallback;
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mBluetoothAdapter.startLeScan(mLeScanCallback)");
            }
            Log.i("DURATA SCANSIONE", Long.toString(Costanti.SCAN_PERIOD / 1000) + " secondi");
        } else {
            // Only a scan started through this method can be stopped; with no saved callback,
            // stopLeScan is not called.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled() && mActiveLeScanCallback != null) {
                Log.i("CELESTE-DIAGNOSTIC-LOG", "BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback)");
                mBluetoothAdapter.stopLeScan(mActiveLeScanCallback);
            }
            SCANSIONE = false;
        }
    }

    /**
     * Masks each byte to 0..255 and formats it as two lowercase hex digits in brackets. For
     * example, the bytes 10 and -1 give [0a][ff], and an empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte v : b) {
            sb.append("[" + String.format("%02x", v & 0xFF) + "]");
        }
        return sb.toString();
    }

    /**
     * On O and later it registers the channel, and repeating that for an existing id creates
     * nothing new. It then calls startForeground with id 101, so each call replaces the text
     * shown, at minimal importance and priority. Below O it posts notification 101 with the fixed
     * scan text, and the service stays out of the foreground.
     */
    private void SetNotification(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("flygo", "modulo", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "flygo");
            Notification notification = builder.setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.icon)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
            startForeground(101, notification);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.icon)
                    .setContentText("Scansione Dispositivo");
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(101, builder.build());
        }
    }
}
