package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(AppHost.toasted("UserName non valida"));
        assertTrue(splash.isFinishing());
        assertEquals("null", app.prefs.get("USERNAME"));
    }

    @Test
    public void theNextLaunchSkipsThePrompt() {
        app.launch("mario");
        app.relaunch();
        assertNull(app.host.dialog("Credenziali Cliente"));
        assertTrue(AppHost.text(app.main).contains("Utente: mario"));
    }
}
