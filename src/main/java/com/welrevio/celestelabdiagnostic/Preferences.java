/*
 * Wraps Android SharedPreferences as a small string store keyed by the constants below, giving
 * each key its own private preferences file named after the key. Every scalar value, including
 * ints, booleans and longs, is saved as text and parsed on read, so a key must be read back as the
 * type it was written with. The sharedPreferences and editor fields are reassigned on every call
 * and hold only the last file touched.
 */
package com.welrevio.celestelabdiagnostic;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {


    public static final String Log_Status = "LOGSTATUS";
    public static final String Log_Selected = "LOGSELECTED";
    public static final String Body_Dialog = "BODYDIALOG";
    public static final String Title_Dialog = "TITLEDIALOG";
    public static final String Default_Configuration = "DEFAULT_CONFIGURATION";

    public static final String ClearDTC = "CLEARDTC";
    public static final String DTCLog = "DTCLOG";
    public static final String Number_Log = "NUMBERLOG";
    public static final String Index_Log = "INDEXLOG";
    public static final String Vehicle_Selected = "VEHICLESELECTED";

    public static final String UserName = "USERNAME";
    public static final String Targa = "TARGA";
    public static final String Number_Engine = "NUMBER_ENGINE";

    public static final String BLE_DTC_Message = "BLE_DTC_MESSAGE";
    public static final String BLE_Command = "BLE_COMMAND";
    public static final String OpenDTCActivity = "OPENDTCACTIVITY";

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private Context mContext;


    public Preferences(Context context){
        mContext = context;
    }

    /**
     * apply() updates the in-memory copy at once and writes to disk asynchronously, so a get right
     * after a set sees the new value.
     */
    public void set(String chiave, String valore){
        // The file name equals the key.
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(chiave, valore);
        editor.apply();
    }

    public String get(String chiave){
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        String valore = sharedPreferences.getString(chiave, "null");
        return valore;
    }

    /**
     * Stores one slot of an indexed list under "<key>_<index>" inside the key's file; for example,
     * DTCLog slot 3 is DTCLOG_3 in file DTCLOG.
     */
    public void setindex(String chiave, String object, int index){
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(chiave + "_" + index, object);
        editor.apply();
    }

    public String getindex(String chiave, int index) {
        String ret;

        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        ret = sharedPreferences.getString(chiave + "_" + index, "null");

        return ret;
    }

    void savePreferenceArray(String chiave, String[] stringlist) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // The length is written with the entries so loadPreferencArray knows how many slots to
        // read. Slots beyond a shorter new array keep their old values.
        editor.putInt(chiave + "_size", stringlist.length);
        for(int i=0; i<stringlist.length; i++)
            editor.putString(chiave + "_" + i, stringlist[i]);
        editor.apply();
    }

    void setint(String chiave, Integer valore){
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(chiave, Integer.toString(valore));
        editor.apply();
    }

    /**
     * An unset key yields the default "null", which Integer.parseInt rejects with
     * NumberFormatException, so the key must be written first.
     */
    public Integer getint(String chiave) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        Integer valore = Integer.parseInt
                (sharedPreferences.getString(chiave, "null"));
        return valore;
    }

    void setbool(String chiave, Boolean valore) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(chiave, Boolean.toString(valore));
        editor.apply();
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so an unset key or any other text
     * reads as false.
     */
    public boolean getbool(String chiave) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        boolean valore = Boolean.parseBoolean
                (sharedPreferences.getString(chiave, "null"));
        return valore;
    }

    public void setlong(String chiave, long valore) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        editor.putString(chiave, Long.toString(valore));
        editor.apply();
    }

    /**
     * Like getint, this throws NumberFormatException when the key was never written.
     */
    public Long getlong(String chiave) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        Long valore = Long.parseLong
                (sharedPreferences.getString(chiave, "null"));
        return valore;
    }

    public String[] loadPreferencArray(String chiave) {
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        // With no stored size the result is an empty array, and a missing slot within the size
        // comes back as "null".
        int size = sharedPreferences.getInt(chiave + "_size", 0);
        String stringlist[] = new String[size];

        for(int i=0;i<size;i++)
            stringlist[i] = sharedPreferences.getString(chiave + "_" + i, "null");

        return stringlist;
    }

    String get_default(String chiave){
        sharedPreferences = mContext.getSharedPreferences(chiave, Context.MODE_PRIVATE);
        // Looks up a string resource whose name equals the key. getIdentifier returns 0 when none
        // exists, and getString(0) then throws Resources.NotFoundException even if a stored value
        // exists.
        int id = mContext.getResources().getIdentifier(chiave, "string",mContext.getPackageName());
        String defa = mContext.getResources().getString(id);
        String valore = sharedPreferences.getString(chiave, defa);
        return valore;
    }

}
