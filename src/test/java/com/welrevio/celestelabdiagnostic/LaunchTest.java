/*
 * Covers start-up from SplashScreen: the username prompt shown about two seconds after launch, an
 * accepted or blank name, a server that never answers, a splash finished early, a device without
 * Bluetooth LE, and refused permissions. Flows supplies the launch and relaunch steps and reads
 * the kept username from Preferences.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import host.AppHost;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Flows app = new Flows();

    @Test
    public void anAcceptedUsernameIsKeptAndOpensTheMainScreen() {
        app.launch("mario");
        assertEquals("mario", app.prefs.get("USERNAME"));
        assertTrue(AppHost.text(app.main).contains("Utente: mario"));
    }

    @Test
    public void aBlankUsernameClosesTheApp() {
        SplashScreen splash = app.launch(" ");
        assertTrue(app.host.toasted("UserName non valida"));
        assertTrue(splash.isFinishing());
        // A refused name is never stored, and an unset USERNAME reads back as the string "null".
        assertEquals("null", app.prefs.get("USERNAME"));
    }

    @Test
    public void aSlowServerDoesNotHoldTheScreen() throws IOException {
        app.prompt();
        Flows.type(app.host.dialog("Credenziali Cliente"), "mario");
        Button ok = ((AlertDialog) app.host.dialog("Credenziali Cliente")).getButton(Dialog.BUTTON_POSITIVE);
        // The OK tap must free the UI thread in under three seconds while the server is silent.
        // The failed request then counts as an invalid username.
        assertTrue(app.holdsTheScreenMillis(ok::performClick) < 3000);
        assertTrue(app.host.toasted("UserName non valida"));
    }

    @Test
    public void aSplashClosedEarlyNeitherPromptsNorGoesOn() {
        SplashScreen splash = app.host.launch(SplashScreen.class);
        app.host.run(Duration.ofSeconds(1));
        // Finishing after one second, before the two-second mark when the prompt appears, must
        // keep the prompt from showing and the app from going on.
        splash.finish();
        app.host.run(Duration.ofSeconds(2));
        assertNull(app.host.dialog("Credenziali Cliente"));
    }

    @Test
    public void theNextLaunchSkipsThePrompt() {
        app.launch("mario");
        // The kept username lets the relaunch go straight to the main screen.
        app.relaunch();
        assertNull(app.host.dialog("Credenziali Cliente"));
        assertTrue(AppHost.text(app.main).contains("Utente: mario"));
    }

    @Test
    public void aDeviceWithoutBluetoothLeClosesTheApp() {
        // The feature is switched off before launch, because the splash checks it as it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        SplashScreen splash = app.host.launch(SplashScreen.class);
        assertTrue(app.host.toasted(splash.getString(R.string.device_no_support)));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusedPermissionsAreAskedAgainOrSentToTheSettings() {
        app.host.grantPermissions = false;
        // With the rationale flag set, a refusal leads to the explanation dialog instead of
        // closing the splash.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        SplashScreen splash = app.launch("mario");
        assertNotNull(app.host.dialog("Permission required for this app"));
        assertFalse(splash.isFinishing());

        // the user ticks "don't ask again" on the next request
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        // Clearing the flag first makes the repeated refusal look like don't ask again. That sends
        // the user to settings and never opens the main screen.
        app.host.tap("Permission required for this app", Dialog.BUTTON_POSITIVE);
        assertTrue(app.host.toasted("Go to settings and enable permissions"));
        assertNull(app.host.top(MainActivity.class));
    }
}
