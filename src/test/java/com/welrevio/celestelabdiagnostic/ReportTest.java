package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import host.AppHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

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
        ReflectionHelpers.callInstanceMethod(models, "setValueInternal",
                ClassParameter.from(int.class, 1), ClassParameter.from(boolean.class, true));
        assertTrue(AppHost.text(report).contains("C-MAX 1.6 TDCI"));
        assertEquals("1", app.prefs.get("VEHICLESELECTED"));

        picker.findViewById(R.id.spinner_button).performClick();
        host.settle();
        assertNotNull(host.dialog("TEST EFFETTUATO CON SUCCESSO"));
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
        codes.performItemClick(null, 2, 2);
        Dialog sheets = host.dialog("P2002");
        TextView page = sheets.findViewById(R.id.dtc_sheet);
        assertEquals("1/3", page.getText().toString());
        assertTrue(AppHost.text(sheets).contains("differenza di pressione"));
        sheets.findViewById(R.id.next_button).performClick();
        assertEquals("2/3", page.getText().toString());
        assertTrue(AppHost.text(sheets).contains("sotto la soglia minima"));
    }

    @Test
    public void sendSavesTheTest() {
        app.report("AB123CD", READ);
        app.fromHistory(0).findViewById(R.id.send_button).performClick();
        assertTrue(host.toasted("Salvataggio eseguito correttamente"));
        List<String> saved = AppHost.server().saved;
        assertEquals("mario\tAB123CD\t0\tP0133,P2002,P0171", saved.get(saved.size() - 1));
    }

    @Test
    public void withoutAnInterfaceNothingIsSent() {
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
