package com.welrevio.celestelabdiagnostic;

import java.util.UUID;

/**
 * Shared constants: BLE scan timing, server endpoints, GATT UUIDs, connection states and command
 * names.
 */
public class Costanti {
    public static final String LOG_TAG = "CELESTE-DIAGNOSTIC-LOG";
    public static final long SCAN_PERIOD = 15000; // Period on Scanning BLE in millisecond
    public static final long PAUSE_PERIOD = 5000; // Period for next Scanning BLE in millisecond
    public static final int SHOW_PERIOD = 50; // Period for show message to toast
    public static final int RSSI_TH = -80; // Threshold on the Receiver signal strength (in dBm)
    /**
     * The server's base address; the system property celestelab.server points the app at another
     * one, such as the stand-in on this machine.
     */
    public static final String SERVER = System.getProperty("celestelab.server", "https://server.example");
    /**
     * Each URL ends in a query parameter with "=", so callers append the value directly, e.g.
     * url_dtc + serial.
     */
    public static final String url_dtc = SERVER + "/finderfap/error_new_suite.php?seriale=";
    public static final String url_dtc_get = SERVER + "/finderfap/find_error.php?dtc=";
    public static final String url_user = SERVER + "/finderfap/check.php?seriale=";
    public static final String url_protocol_get = SERVER + "/finderfap/last_protocol.php?seriale=";
    public static final int NUMBER_DTC_LOG = 10;

    public static final String NAME_BLE = "F.F.C.";
    // UUID of Service, Write and Read Characteristic
    public static final String KEY_SERVICE = "713d0000-503e-4c75-ba94-3148f18d941e";
    public static final String KEY_WRITE_CHARACTERITIC = "713d0003-503e-4c75-ba94-3148f18d941e";
    public static final String KEY_READ_CHARACTERITIC = "713d0002-503e-4c75-ba94-3148f18d941e";
    // BLE Service UUID
    public static final UUID UUID_KEY_SERVICE = UUID.fromString(KEY_SERVICE);
    /**
     * UUID.fromString runs when the class loads; a malformed string above throws
     * IllegalArgumentException then, and every first access to Costanti fails.
     */
    public static final UUID UUID_WRITE_CHARACTERITIC = UUID.fromString(KEY_WRITE_CHARACTERITIC);
    public static final UUID UUID_READ_CHARACTERITIC = UUID.fromString(KEY_READ_CHARACTERITIC);


    // Stati connessione
    public static final int STATE_DISCONNECTED = 0;
    /**
     * The three states are 0, 1 and 2 in order of connection progress.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // Comandi da eseguire
    public static final String BLE_READ_DTC = "BLE_READ_DTC";
    /**
     * Command values equal their names, so a command stored in preferences compares directly with
     * these constants.
     */
    public static final String BLE_CLEAR_DTC = "BLE_CLEAR_DTC";

    // Parametri - Comandi
    public static final String PARAMETER_INIT_COMMUNICATION = "PARAMETER_INIT_COMMUNICATION";
    public static final String PARAMETER_ECHO_OFF = "PARAMETER_ECHO_OFF";
    public static final String PARAMETER_HEADER_ON = "PARAMETER_HEADER_ON";
    public static final String PARAMETER_SPEED = "PARAMETER_SPEED";
    public static final String PARAMETER_RPM = "PARAMETER_RPM";
    public static final String PARAMETER_NUMBER_DTC = "PARAMETER_NUMBER_DTC";
    public static final String PARAMETER_EXTENDED_MESSAGE = "PARAMETER_EXTENDED_MESSAGE";
    public static final String PARAMETER_DTC = "PARAMETER_DTC";
    public static final String PARAMETER_PENDING_DTC = "PARAMETER_PENDING_DTC";
    public static final String PARAMETER_RESET = "PARAMETER_RESET";
    public static final String PARAMETER_SET_PR = "PARAMETER_SET_PR";
    public static final String PARAMETER_SET_PR_2 = "PARAMETER_SET_PR_2";
    public static final String PARAMETER_GET_PR = "PARAMETER_GET_PR";
    public static final String PARAMETER_GET_INFO = "PARAMETER_GET_INFO";

    /**
     *  Remove non-Alphanumeric characters from a string
     */
    public static String removeNonAlphanumeric(String strText){
        // Only ASCII letters and digits survive; accented letters, spaces and punctuation are
        // dropped, e.g. "AB-123 cd" becomes "AB123cd". Null input throws NullPointerException.
        return strText.replaceAll("[^a-zA-Z0-9]", "");
    }
}
