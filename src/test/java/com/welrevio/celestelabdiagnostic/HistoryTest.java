/*
 * Tests the report history. Each report built through Flows.report is kept in preferences under
 * DTCLOG slots, which INDEXLOG and NUMBERLOG count. Reports are listed newest first from the log
 * button, kept across a relaunch and capped at ten.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppHost;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    private final Flows app = new Flows();

    @Before
    public void signedIn() {
        app.signedIn();
    }

    @Test
    public void aKeptReportIsListedAfterARestartAndOpensWithoutTheServer() {
        app.report("AB123CD", ReportTest.READ);
        app.relaunch();
        // The server is stopped after the relaunch, so the list and the opened report can only
        // come from stored data. The finally block brings it back for later tests.
        AppHost.stopServer();
        try {
            List<String> rows = AppHost.texts(app.history());
            assertEquals(1, rows.size());
            // A row is the plate, three spaces and a timestamp in yyyy-MM-dd HH:mm:ss.
            assertTrue(rows.get(0), rows.get(0).matches("AB123CD   \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
            String report = AppHost.text(app.fromHistory(0));
            assertTrue(report.contains("PANDA 1.3 MULTIJET"));
            assertTrue(report.contains("P2002  Filtro antiparticolato"));
        } finally {
            AppHost.server();
        }
    }

    @Test
    public void aRowOpensItsOwnReportWhenAnEarlierOneIsNotListed() {
        app.report("AB123CD", ReportTest.READ);
        app.report("IL789MN", ReportTest.READ);
        // Dropping the timestamp from slot 0 unlists the first report, yet row 0 must still open
        // the second one from its own slot, not from slot 0.
        app.prefs.setindex("DTCLOG", app.prefs.getindex("DTCLOG", 0).replaceAll(",\"timestamp\":\"[^\"]*\"", ""), 0);
        assertEquals(1, AppHost.texts(app.history()).size());
        assertTrue(AppHost.text(app.fromHistory(0)).contains("IL789MN"));
    }

    @Test
    public void theHistoryKeepsTheNewestTen() {
        for (int i = 0; i < 10; i++) {
            app.report("AB123CD", ReportTest.READ);
        }
        app.report("IL789MN", ReportTest.READ);
        // One report leaves INDEXLOG 1 and NUMBERLOG 0. After eleven, INDEXLOG has come round to 1
        // again (11 mod 10) and NUMBERLOG stops at 9, so the oldest slot was overwritten.
        assertEquals(1, (int) app.prefs.getint("INDEXLOG"));
        assertEquals(9, (int) app.prefs.getint("NUMBERLOG"));
        List<String> rows = AppHost.texts(app.history());
        assertEquals(10, rows.size());
        assertTrue(rows.get(0).startsWith("IL789MN"));
        assertTrue(rows.get(1).startsWith("AB123CD"));
    }

    @Test
    public void withoutAHistoryTheLogButtonSaysSo() {
        app.main.findViewById(R.id.log_dtc).performClick();
        app.host.settle();
        assertTrue(app.host.toasted("Nessuno Storico Memorizzato"));
    }
}
