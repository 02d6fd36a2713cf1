/*
 * Checks that the main screen and the FAP page each keep running when the location connection
 * fails for want of Play services, once the resulting Google Play services dialog is answered.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play services, which holds the fused location provider, is absent from this host. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    private final Flows app = new Flows();
    private final AppHost host = app.host;

    private void survivesTheFailedConnection(Activity screen) {
        // Settling lets the failed connection surface as the dialog before it is looked up.
        host.settle();
        assertNotNull(host.dialog("Google Play services"));
        host.tap("Google Play services", Dialog.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theMainScreenAndTheFapPageSurviveWithoutPlayServices() {
        survivesTheFailedConnection(app.signedIn().main);
        survivesTheFailedConnection(host.launch(Fap_Parameter.class));
    }
}
