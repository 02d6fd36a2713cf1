/*
 * Checks the FAP parameter screen, reached through the launcher entry labelled Parametri FAP,
 * against the ObdAdapter fake. Start polls seven identifiers round after round into
 * fap_parameter_list. Stop or back must end the polling, which the tests prove by counting the
 * adapter's received commands over two more seconds. Without an adapter, stop shows a not-found
 * toast and a later start begins one scan, and Bluetooth switches are toasted.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import host.AppHost;
import obd.ObdAdapter;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FapParameterTest {

    private final AppHost host = new AppHost();

    @Test
    public void startReadsTheSevenParametersRoundAfterRoundAndStopEnds() {
        ObdAdapter car = ObdAdapter.install();
        // Each identifier answers "00 0N" with N its position plus one, so 3806 gives 00 01 and
        // 2001 gives 00 07, and every row can be traced to its identifier.
        String[] ids = {"3806", "3807", "3809", "380A", "3808", "18A4", "2001"};
        for (int i = 0; i < ids.length; i++) {
            car.identifiers.put(ids[i], String.format("00 %02X", i + 1));
        }
        Fap_Parameter fap = (Fap_Parameter) host.launch(launcherEntry("Parametri FAP"));
        ListView list = fap.findViewById(R.id.fap_parameter_list);
        fap.findViewById(R.id.start_button).performClick();
        assertTrue(host.until(() -> list.getAdapter().getCount() >= 7, Duration.ofSeconds(40)));
        fap.findViewById(R.id.stop_button).performClick();
        host.settle();
        String rows = AppHost.text(fap);
        for (int i = 0; i < ids.length; i++) {
            // A row holds the raw reply: 62, the identifier, the two bytes without spaces, then
            // \r\r>. For 380A at index 3 that is 62380A0004\r\r>.
            assertTrue(rows, rows.contains(String.format("62%s00%02X\r\r>", ids[i], i + 1)));
        }
        int sent = car.received.size();
        // No new command in two seconds of host time means the polling loop ended with stop.
        host.run(Duration.ofSeconds(2));
        assertEquals(sent, car.received.size());
    }

    @Test
    public void withoutAnAdapterStopSaysItWasNotFound() {
        Fap_Parameter fap = (Fap_Parameter) host.launch(launcherEntry("Parametri FAP"));
        fap.findViewById(R.id.start_button).performClick();
        host.run(Duration.ofSeconds(1));
        fap.findViewById(R.id.stop_button).performClick();
        assertTrue(host.toasted("Dispositivo non Trovato"));
        // Stop leaves the scan list empty, and the next start adds exactly one entry.
        assertTrue(AppHost.scans().isEmpty());
        fap.findViewById(R.id.start_button).performClick();
        assertEquals(1, AppHost.scans().size());
    }

    @Test
    public void aFailedFirstConnectionIsMadeAgainAndLeavingEndsIt() {
        ObdAdapter car = ObdAdapter.install();
        // The first connection fails, so the seven rows arriving all the same show that the screen
        // connects again.
        car.failsFirstConnection = true;
        Fap_Parameter fap = (Fap_Parameter) host.launch(launcherEntry("Parametri FAP"));
        ListView list = fap.findViewById(R.id.fap_parameter_list);
        fap.findViewById(R.id.start_button).performClick();
        assertTrue(host.until(() -> list.getAdapter().getCount() >= 7, Duration.ofSeconds(40)));
        fap.findViewById(R.id.back_button).performClick();
        host.settle();
        int sent = car.received.size();
        host.run(Duration.ofSeconds(2));
        assertEquals(sent, car.received.size());
    }


    @Test
    public void bluetoothSwitchesAreToldAndBackCloses() {
        Fap_Parameter fap = (Fap_Parameter) host.launch(launcherEntry("Parametri FAP"));
        host.bluetooth(false);
        assertTrue(host.toasted("Bluetooth Disattivato"));
        host.bluetooth(true);
        assertTrue(host.toasted("Bluetooth Attivato"));
        fap.findViewById(R.id.back_button).performClick();
        assertTrue(fap.isFinishing());
    }

    /** The activity behind the launcher entry with this label. */
    private static Class<? extends Activity> launcherEntry(String label) {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Searches only this package's launcher activities and matches the label shown to the
        // user; contentEquals is used because loadLabel returns a CharSequence. A missing label or
        // class fails the test with an AssertionError instead of returning null.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (label.contentEquals(entry.loadLabel(app.getPackageManager()))) {
                try {
                    return Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no launcher entry " + label);
    }
}
