package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import host.AppHost;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final AppHost host = new AppHost();
    private final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());

    /** Launches the app and answers the username prompt. */
    private SplashScreen signIn(String username) {
        SplashScreen splash = host.launch(SplashScreen.class);
        host.run(Duration.ofSeconds(2));
        Dialog prompt = host.dialog("Credenziali Cliente");
        ((EditText) prompt.findViewById(R.id.first_edit_text)).setText(username);
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.settle();
        return splash;
    }

    @Test
    public void anAcceptedUsernameIsKeptAndOpensTheMainScreen() {
        signIn("mario");
        assertEquals("mario", prefs.get("USERNAME"));
        MainActivity main = host.top(MainActivity.class);
        assertNotNull(main);
        assertTrue(AppHost.text(main).contains("Utente: mario"));
    }

    @Test
    public void aBlankUsernameClosesTheApp() {
        SplashScreen splash = signIn(" ");
        assertTrue(AppHost.toasted("UserName non valida"));
        assertTrue(splash.isFinishing());
        assertEquals("null", prefs.get("USERNAME"));
    }
}
