/*
 * Tests the main screen's toolbar menu: changing the username with a confirmation step, blank
 * names, cancelling, a silent server, resetting the app's data after a delay, and the credits on a
 * long press of volume up. Each test starts signed in. The menu helper picks an item without
 * touching the popup's views.
 */
package com.welrevio.celestelabdiagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.PopupMenu;

import host.AppHost;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final Flows app = new Flows();
    private final AppHost host = app.host;

    @Before
    public void signedIn() {
        app.signedIn();
    }

    private void menu(int item) {
        app.main.findViewById(R.id.menu_toolbar).performClick();
        // The popup is taken from ShadowPopupMenu and its listener called directly with the item,
        // as a tap on that row would. Settle then runs what the choice posted.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        host.settle();
    }

    /** Account: the name, up to its confirmation. */
    private void enterUsername(String name) {
        menu(R.id.action_account);
        Flows.type(host.dialog("Credenziali Cliente"), name);
        host.tap("Credenziali Cliente", Dialog.BUTTON_POSITIVE);
    }

    /** Account: the name, then its confirmation. */
    private void changeUsername(String name) {
        enterUsername(name);
        host.tap("Conferma la tua Username", Dialog.BUTTON_POSITIVE);
    }

    @Test
    public void theUsernameCanBeChanged() {
        enterUsername("luigi");
        // Until the confirmation, the old name is still the one kept.
        assertEquals("mario", app.prefs.get("USERNAME"));
        host.tap("Conferma la tua Username", Dialog.BUTTON_POSITIVE);
        assertNotNull(host.dialog("LOGIN EFFETTUATO CON SUCCESSO"));
        assertEquals("luigi", app.prefs.get("USERNAME"));
        assertTrue(AppHost.text(app.main).contains("Utente: luigi"));
    }

    @Test
    public void aBlankUsernameIsRefusedAndNoCancels() {
        changeUsername(" ");
        assertNotNull(host.dialog("USERNAME ERRATA"));
        assertEquals("mario", app.prefs.get("USERNAME"));

        menu(R.id.action_account);
        // Negative on the name prompt cancels the change.
        host.tap("Credenziali Cliente", Dialog.BUTTON_NEGATIVE);
        assertTrue(host.toasted("Operazione Annullata"));
    }

    @Test
    public void aSlowServerDoesNotHoldTheScreen() throws IOException {
        enterUsername("luigi");
        AlertDialog confirm = (AlertDialog) host.dialog("Conferma la tua Username");
        // The confirmation's OK must free the UI thread within three seconds while the server is
        // silent. The failed request ends in the same wrong-username dialog as a blank name.
        assertTrue(app.holdsTheScreenMillis(confirm.getButton(Dialog.BUTTON_POSITIVE)::performClick) < 3000);
        assertNotNull(host.dialog("USERNAME ERRATA"));
    }

    @Test
    public void theResetClearsTheAppsDataAfterFiveSeconds() {
        menu(R.id.action_erase);
        host.tap("Vuoi Ripristinare i Dati Applicazione", Dialog.BUTTON_POSITIVE);
        assertNotNull(host.dialog("Attendere Operazione Ripristino..."));
        ActivityManager system = app.main.getSystemService(ActivityManager.class);
        // After four seconds the data is still there and after five it is cleared, so the reset
        // waits between four and five seconds.
        host.run(Duration.ofSeconds(4));
        assertFalse(shadowOf(system).isApplicationUserDataCleared());
        host.run(Duration.ofSeconds(1));
        assertTrue(shadowOf(system).isApplicationUserDataCleared());

        // With the data cleared, the next launch asks for a username again.
        host.launch(SplashScreen.class);
        host.run(Duration.ofSeconds(2));
        assertNotNull(host.dialog("Credenziali Cliente"));
    }

    @Test
    public void theResetCanBeCancelled() {
        menu(R.id.action_erase);
        host.tap("Vuoi Ripristinare i Dati Applicazione", Dialog.BUTTON_NEGATIVE);
        assertTrue(host.toasted("OPERAZIONE ANNULLATA"));
    }

    @Test
    public void aLongPressOnVolumeUpShowsTheCredits() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // what the system's key dispatch does for a held key that the activity tracks
        assertTrue(app.main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
        app.main.onKeyLongPress(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.changeTimeRepeat(down, 500, 1, KeyEvent.FLAG_LONG_PRESS));
        host.settle();
        assertTrue(host.toasted("CelesteLabDiagnostic Android App Projected by: Marco Verdi"));
    }
}
