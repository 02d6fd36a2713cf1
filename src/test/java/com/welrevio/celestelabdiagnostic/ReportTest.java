/*
 * Tests the report screen, DTCActivity, which Flows.report opens from a read stored in
 * preferences. It covers the vehicle found for the plate, the listed codes with descriptions, the
 * slot filed in DTCLOG, the demo dialog, a picker for plates with two vehicles, the absent server,
 * code sheets and saving. The kept helper edits the stored report JSON to reach cases the server
 * may send, then opens it from the history.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import host.AppHost;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    /**
     * A raw read in the form BLE_DTC_MESSAGE holds after a read, shared with HistoryTest. The
     * report built from it lists P0133, P2002 and P0171 in that order.
     */
    static final String READ = "41 01 82 07 65 04@@>43 02 01 33 20 02@@>47 01 01 71@@>";

    private final Flows app = new Flows();
    private final AppHost host = app.host;

    @Before
    public void signedIn() {
        app.signedIn();
    }

    @Test
    public void aReadIsReportedWithItsVehicleCodesHistoryAndDemoCheck() {
        DTCActivity report = app.report("AB123CD", READ);
        String screen = AppHost.text(report);
        assertTrue(screen.contains("FIAT"));
        assertTrue(screen.contains("PANDA 1.3 MULTIJET"));
        assertTrue(screen.contains("Lista Errori DTC\nP0133  Sonda lambda"));
        assertTrue(screen.contains("P2002  Filtro antiparticolato"));
        assertTrue(screen.contains("P0171  Miscela troppo povera"));
        assertTrue(app.prefs.getindex("DTCLOG", 0).contains("\"P2002\""));
        // The first report fills slot 0, leaving INDEXLOG at 1 and NUMBERLOG at 0.
        assertEquals(1, (int) app.prefs.getint("INDEXLOG"));
        assertEquals(0, (int) app.prefs.getint("NUMBERLOG"));
        assertNotNull(host.dialog("VERSIONE DEMO SCADUTA"));
    }

    @Test
    public void aPlateWithTwoVehiclesLetsTheUserPickOne() {
        DTCActivity report = app.report("EF456GH", READ);
        Dialog picker = host.dialog("Seleziona il modello");
        NumberPicker models = picker.findViewById(R.id.numberPicker);
        assertEquals("FOCUS 1.6 TDCI", AppHost.texts(models).get(0));
        // setValueInternal with true notifies the value-change listener as a user's scroll does,
        // which the public setValue does not. Picking index 1 shows the second vehicle and keeps 1
        // as VEHICLESELECTED.
        ReflectionHelpers.callInstanceMethod(models, "setValueInternal",
                ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
        assertTrue(AppHost.text(report).contains("C-MAX 1.6 TDCI"));
        assertEquals("1", app.prefs.get("VEHICLESELECTED"));

        picker.findViewById(R.id.spinner_button).performClick();
        host.settle();
        assertNotNull(host.dialog("TEST EFFETTUATO CON SUCCESSO"));
        // Confirming the choice ends the test with success, and the server records 2211 as the
        // protocol for the signed-in user.
        assertEquals("2211", AppHost.server().lastProtocol.get("mario"));
    }

    @Test
    public void withoutTheServerTheReportSaysSo() {
        AppHost.stopServer();
        try {
            app.report("AB123CD", READ);
            assertNotNull(host.dialog("Connessione al Server Fallita"));
        } finally {
            AppHost.server();
        }
    }


    @Test
    public void aTappedCodeShowsItsSheets() {
        app.report("AB123CD", READ);
        DTCActivity report = app.fromHistory(0);
        ListView codes = report.findViewById(R.id.dtc_list);
        // Positions start after a leading row: position 2 opens P2002, and
        // aCodeWithoutSheetsOpensNothing taps position 1 for P0133.
        codes.performItemClick(null, 2, 2);
        Dialog sheets = host.dialog("P2002");
        TextView page = sheets.findViewById(R.id.dtc_sheet);
        assertEquals("1/3", page.getText().toString());
        assertTrue(AppHost.text(sheets).contains("differenza di pressione"));
        assertTrue(AppHost.text(sheets).contains("Problema: </span><br>Filtro danneggiato"));
        assertTrue(AppHost.text(sheets).contains("Soluzione: </span><br><span><br><br>1 Controllare i tubi"));
        sheets.findViewById(R.id.next_button).performClick();
        assertEquals("2/3", page.getText().toString());
        assertTrue(AppHost.text(sheets).contains("sotto la soglia minima"));
        assertTrue(AppHost.text(sheets).contains("Verificare la lettura del sensore"));
    }

    /** The report kept in the history, changed as the server may send it. */
    private DTCActivity kept(String key, Object value) throws JSONException {
        app.report("AB123CD", READ);
        // Slot 0's JSON is parsed, one key set and written back, so the screen opened from the
        // history renders the edited report. Putting null removes the key.
        JSONObject answer = new JSONObject(app.prefs.getindex("DTCLOG", 0));
        answer.put(key, value);
        app.prefs.setindex("DTCLOG", answer.toString(), 0);
        return app.fromHistory(0);
    }

    @Test
    public void aReportWithNoCodesCanBeSavedAndCleared() throws JSONException {
        // An empty ERROR object leaves no codes. Saving still succeeds, but clear opens a dialog
        // about the procedure instead of clearing.
        DTCActivity report = kept("ERROR", new JSONObject());
        report.findViewById(R.id.send_button).performClick();
        assertTrue(host.toasted("Salvataggio eseguito correttamente"));
        report.findViewById(R.id.clear_dtc_button).performClick();
        assertNotNull(host.dialog("PER ESEGUIRE QUESTA PROCEDURA"));
    }

    @Test
    public void aCodeWithoutSheetsOpensNothing() throws JSONException {
        // Without ERROR_FULL the tapped P0133 has no sheets, so no dialog opens.
        DTCActivity report = kept("ERROR_FULL", null);
        ((ListView) report.findViewById(R.id.dtc_list)).performItemClick(null, 1, 1);
        host.settle();
        assertNull(host.dialog("P0133"));
    }

    @Test
    public void sendSavesTheTest() {
        app.report("AB123CD", READ);
        app.fromHistory(0).findViewById(R.id.send_button).performClick();
        assertTrue(host.toasted("Salvataggio eseguito correttamente"));
        List<String> saved = AppHost.server().saved;
        // The last saved line is the user, the plate, 0 and the codes joined by commas in listed
        // order, all separated by tabs.
        assertEquals("mario\tAB123CD\t0\tP0133,P2002,P0171", saved.get(saved.size() - 1));
    }

    @Test
    public void withoutAnInterfaceNothingIsSent() {
        // An empty read makes the report say no interface is connected. Send then shows a connect
        // prompt and adds nothing to the server's saved list.
        app.report("AB123CD", "");
        DTCActivity report = app.fromHistory(0);
        assertTrue(AppHost.text(report).contains("NESSUNA INTERFACCIA COLLEGATA"));
        int saved = AppHost.server().saved.size();
        report.findViewById(R.id.send_button).performClick();
        host.settle();
        assertNotNull(host.dialog("ASSICURARSI CHE LO STRUMENTO SIA CONNESSO"));
        assertEquals(saved, AppHost.server().saved.size());
    }
}
