/*
 * Drives the main screen's DTC search under Robolectric. A code typed into dtc_text and searched
 * opens a dialog titled with that code, and its sheets are paged with next and back while
 * dtc_sheet shows the page as current/total. Every test starts signed in through Flows, and the
 * local server answers by default. Two tests replace the server, one with a fixed body and one
 * that never replies.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import host.AppHost;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtcLookupTest {

    private final Flows app = new Flows();
    private final AppHost host = app.host;

    @Before
    public void signedIn() {
        app.signedIn();
    }

    private void search(String code) {
        ((EditText) app.main.findViewById(R.id.dtc_text)).setText(code);
        app.main.findViewById(R.id.dtc_search_button).performClick();
        // The result of the wait is not checked, so for a code that opens no dialog, as in
        // aShortOrUnknownCodeShowsNoSheet, the call simply waits out the five seconds before the
        // toast is asserted.
        host.until(() -> host.dialog(code) != null, Duration.ofSeconds(5));
    }

    @Test
    public void aCodeShowsItsSheetsPageByPage() {
        search("P2002");
        Dialog dialog = host.dialog();
        TextView sheet = dialog.findViewById(R.id.dtc_sheet);
        assertTrue(AppHost.text(dialog).startsWith("P2002"));
        assertEquals("1/3", sheet.getText().toString());
        assertTrue(AppHost.text(dialog).contains("differenza di pressione"));
        assertTrue(AppHost.text(dialog).contains("Problema: </span><br>Filtro danneggiato"));
        assertTrue(AppHost.text(dialog).contains("Soluzione: </span><br><span><br><br>1 Controllare i tubi"));

        dialog.findViewById(R.id.next_button).performClick();
        assertEquals("2/3", sheet.getText().toString());
        assertTrue(AppHost.text(dialog).contains("FOCUS 1.6 TDCI"));
        assertTrue(AppHost.text(dialog).contains("Filtro fessurato o sensore"));
        assertTrue(AppHost.text(dialog).contains("Verificare la lettura del sensore"));
        // Two taps from page 2 still leave 3/3, so next on the last sheet neither wraps nor goes
        // past it.
        dialog.findViewById(R.id.next_button).performClick();
        dialog.findViewById(R.id.next_button).performClick();
        assertEquals("3/3", sheet.getText().toString());
        assertTrue(AppHost.text(dialog).contains("C-MAX 1.6 TDCI"));
        dialog.findViewById(R.id.back_button).performClick();
        assertEquals("2/3", sheet.getText().toString());
    }

    @Test
    public void aSheetWithoutSpecsShowsTheRest() throws IOException {
        // Every request now gets this body, a single sheet of three strings for P0420 with none of
        // the vehicle lines that page 2 of P2002 carries.
        app.answering("{\"ERROR_FULL\":{\"P0420\":[[\"Catalizzatore inefficiente\",\"Catalizzatore esaurito\",\"Sostituire\"]]}}", () -> {
            search("P0420");
            assertTrue(AppHost.text(host.dialog("P0420")).contains("Catalizzatore esaurito"));
        });
    }

    @Test
    public void aSlowServerDoesNotHoldTheScreen() throws IOException {
        ((EditText) app.main.findViewById(R.id.dtc_text)).setText("P2002");
        // The tap and all it posts must give the UI thread back within three seconds while the
        // server accepts and never answers. The toast then shows the request ended as a failure.
        assertTrue(app.holdsTheScreenMillis(() -> app.main.findViewById(R.id.dtc_search_button).performClick()) < 3000);
        assertTrue(host.toasted("Connessione al server fallita"));
    }

    @Test
    public void aShortOrUnknownCodeShowsNoSheet() {
        search("P20");
        assertTrue(host.toasted("Inserire un codice DTC valido"));
        search("P9999");
        assertTrue(host.toasted("Connessione al server fallita"));
    }
}
