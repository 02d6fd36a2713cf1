/*
 * The app's start on this machine, where Robolectric is the Android host: it starts the server
 * stand-in and points the app at it, puts the OBD adapter stand-in in range with a car that has two
 * stored codes, gives the device Bluetooth LE and launches SplashScreen; AppHost then does what
 * Android would (permissions, the app's timers, the activities and services it asks for) and prints
 * what each screen, dialog and toast shows. The user's part (typing, tapping) is not in it.
 *
 * Run:  mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package host;

import com.welrevio.celestelabdiagnostic.SplashScreen;

import java.time.Duration;

import obd.ObdAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost host = new AppHost();
        host.print = true;
        System.out.println("[system] server stand-in on " + AppHost.server().address());
        ObdAdapter.install("P0133", "P2002");
        System.out.println("[system] OBD adapter " + ObdAdapter.NAME + " in range, car with P0133 and P2002");
        host.launch(SplashScreen.class);
        host.run(Duration.ofSeconds(3));
    }
}
