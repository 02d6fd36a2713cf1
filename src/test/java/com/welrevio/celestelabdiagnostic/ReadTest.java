/*
 * Exercises a DTC read against the ObdAdapter fake. Flows.read enters the plate, confirms, types
 * engine code 188A9.000 and gives the adapter three seconds. The tests check what the read stores,
 * the report it files in DTCLOG, each way a read can end early, a repeat read from a kept report,
 * and clearing the codes followed by an ignition cycle and a new read.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.app.Dialog;
import android.widget.EditText;

import host.AppHost;
import obd.ObdAdapter;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    private final Flows app = new Flows();
    private final AppHost host = app.host;

    @Before
    public void signedIn() {
        app.signedIn();
    }

    @Test
    public void theCarsCodesReachTheReport() {
        // The car has two stored codes and one pending code, and all three must reach the report,
        // not only the stored ones found in the raw reply.
        ObdAdapter car = ObdAdapter.install("P0133", "P2002");
        car.pending.add("P0171");
        app.read("AB123CD");
        assertTrue(app.prefs.get("BLE_DTC_MESSAGE").contains("43 02 01 33 20 02"));
        assertNotNull(host.dialog("VERSIONE DEMO SCADUTA"));
        String report = app.prefs.getindex("DTCLOG", 0);
        assertTrue(report, report.contains("\"P0133\"") && report.contains("\"P2002\"") && report.contains("\"P0171\""));
        // The engine code was typed as 188A9.000 and is kept as 188A9000, without the dot.
        assertTrue(report.contains("\"n_motore\":\"188A9000\""));
        assertTrue(AppHost.scans().isEmpty());
    }

    @Test
    public void withoutAnAdapterTheReadEndsAfterItsScan() {
        app.read("AB123CD");
        // Fifteen more seconds let the scan run out, after which the not-found dialog appears.
        host.run(Duration.ofSeconds(15));
        assertNotNull(host.dialog("Dispositivo non trovato"));
    }

    @Test
    public void aWeakSignalEndsTheRead() {
        ObdAdapter.install(-90, "P0133");
        app.read("AB123CD");
        assertNotNull(host.dialog("Segnale Bluetooth troppo basso."));
        host.run(Duration.ofSeconds(15));
        // The weak-signal dialog ends the read, so the not-found dialog never follows, even after
        // the scan time.
        assertNull(host.dialog("Dispositivo non trovato"));
    }

    @Test
    public void withBluetoothOffTheReadEnds() {
        ObdAdapter.install("P0133");
        host.bluetooth(false);
        app.read("AB123CD");
        assertNull(host.dialog("Attendere Connessione..."));
    }

    @Test
    public void aCarThatDoesNotAnswerEndsTheRead() {
        ObdAdapter.install("P0133").carAnswer = "UNABLE TO CONNECT";
        app.read("AB123CD");
        assertNotNull(host.dialog("Connessione OBD Assente"));
        // The car's failure answer leaves the stored raw message empty.
        assertEquals("", app.prefs.get("BLE_DTC_MESSAGE"));
    }

    @Test
    public void aLinkLostBeforeTheFirstCommandEndsTheRead() {
        ObdAdapter.install("P0133").dropsLink = true;
        app.read("AB123CD");
        assertNotNull(host.dialog("Dispositivo Disconnesso"));
    }

    @Test
    public void readAgainMakesANewReport() {
        ObdAdapter.install("P0133");
        app.read("AB123CD");
        DTCActivity shown = app.fromHistory(0);
        shown.findViewById(R.id.retest_button).performClick();
        Flows.type(host.dialog("INSERISCI IL CODICE MOTORE"), "199A2000");
        host.tap("INSERISCI IL CODICE MOTORE", Dialog.BUTTON_POSITIVE);
        host.run(Duration.ofSeconds(3));
        // The repeat read files a second report, in slot 1, carrying the new engine code.
        assertTrue(app.prefs.getindex("DTCLOG", 1).contains("\"n_motore\":\"199A2000\""));
    }

    /** Clear from a report in the history, up to the dialog that asks to cycle the ignition. */
    private void clear(ObdAdapter car) {
        app.read("AB123CD");
        app.fromHistory(0).findViewById(R.id.clear_dtc_button).performClick();
        host.tap("ATTENZIONE!", Dialog.BUTTON_POSITIVE);
        host.run(Duration.ofSeconds(3));
        // The clear must have sent 04 to the adapter before the ignition dialog is shown.
        assertTrue(car.received.contains("04"));
        assertNotNull(host.dialog("SPEGNERE E RIACCENDERE IL QUADRO"));
    }

    @Test
    public void clearingTheCodesReportsWhetherTheyStayed() {
        clear(ObdAdapter.install("P0133", "P2002"));
        host.tap("SPEGNERE E RIACCENDERE IL QUADRO", Dialog.BUTTON_POSITIVE);
        host.run(Duration.ofSeconds(3));
        assertNotNull(host.dialog("CANCELLAZIONE ESEGUITA"));

        // After a clear, the kept report can still be saved.
        host.top(DTCActivity.class).findViewById(R.id.send_button).performClick();
        assertTrue(host.toasted("Salvataggio eseguito correttamente"));
    }

    @Test
    public void aCodeThatComesBackMakesTheClearFail() {
        ObdAdapter car = ObdAdapter.install("P0133", "P2002");
        clear(car);
        // Putting P2002 back among the stored codes makes it reappear in the read after the
        // ignition cycle.
        car.stored.add("P2002");
        host.tap("SPEGNERE E RIACCENDERE IL QUADRO", Dialog.BUTTON_POSITIVE);
        host.run(Duration.ofSeconds(3));
        assertNotNull(host.dialog("CANCELLAZIONE NON RIUSCITA"));
    }

    @Test
    public void theReadAfterTheClearCanBeCancelled() {
        clear(ObdAdapter.install("P0133"));
        host.tap("SPEGNERE E RIACCENDERE IL QUADRO", Dialog.BUTTON_NEGATIVE);
        assertTrue(host.toasted("Operazione Annullata"));
    }

    @Test
    public void aShortPlateIsRefused() {
        ((EditText) app.main.findViewById(R.id.targa_text)).setText("AB123C");
        app.main.findViewById(R.id.start_button).performClick();
        assertTrue(host.toasted("Inserire una targa valida"));
        assertNull(host.dialog("LETTURA DTC"));
    }
}
