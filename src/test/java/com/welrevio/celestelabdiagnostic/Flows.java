package com.welrevio.celestelabdiagnostic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** The user's steps that several tests share, on the app as the host runs it. */
class Flows {

    final AppHost host = new AppHost();
    final Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
    MainActivity main;

    /** Launches the app and answers its username prompt. */
    SplashScreen launch(String username) {
        SplashScreen splash = prompt();
        type(host.dialog("Credenziali Cliente"), username);
        host.tap("Credenziali Cliente", Dialog.BUTTON_POSITIVE);
        main = host.top(MainActivity.class);
        return splash;
    }

    /** Launches the app up to its username prompt. */
    SplashScreen prompt() {
        SplashScreen splash = host.launch(SplashScreen.class);
        host.run(Duration.ofSeconds(2));
        return splash;
    }

    /** Runs the steps while the server gives every page this answer. */
    void answering(String body, Runnable steps) throws IOException {
        int port = AppHost.server().port();
        AppHost.stopServer();
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        other.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        other.start();
        try {
            steps.run();
        } finally {
            other.stop(0);
            AppHost.server();
        }
    }

    /**
     * How long a tap, with what it posts to the UI thread, holds that thread while the server
     * takes the request and gives no answer; the connection is then dropped, and the app's
     * request ends.
     */
    long holdsTheScreenMillis(Runnable tap) throws IOException {
        int port = AppHost.server().port();
        AppHost.stopServer();
        long held;
        try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            long start = System.nanoTime();
            tap.run();
            shadowOf(Looper.getMainLooper()).idle();
            held = System.nanoTime() - start;
        }
        host.settle();
        AppHost.server();
        return held / 1_000_000;
    }

    /** Launches the app again, as after a restart, once it has a username. */
    void relaunch() {
        host.launch(SplashScreen.class);
        host.run(Duration.ofSeconds(2));
        main = host.top(MainActivity.class);
    }

    Flows signedIn() {
        launch("mario");
        return this;
    }

    static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.first_edit_text)).setText(text);
    }

    /** Plate, LETTURA DTC AVANTI, engine code AVANTI, then the adapter's time. */
    void read(String plate) {
        ((EditText) main.findViewById(R.id.targa_text)).setText(plate);
        main.findViewById(R.id.start_button).performClick();
        host.tap("LETTURA DTC", Dialog.BUTTON_POSITIVE);
        type(host.dialog("INSERISCI IL CODICE MOTORE"), "188A9.000");
        host.tap("INSERISCI IL CODICE MOTORE", Dialog.BUTTON_POSITIVE);
        host.run(Duration.ofSeconds(3));
    }

    /** What ModuloBt leaves behind after a read by hand, then the report that it opens. */
    DTCActivity report(String plate, String read) {
        prefs.set("TARGA", plate);
        prefs.set("NUMBER_ENGINE", "188A9000");
        prefs.set("BLE_DTC_MESSAGE", read);
        main.startActivity(new Intent(main, DTCActivity.class));
        host.settle();
        DTCActivity report = host.top(DTCActivity.class);
        host.run(Duration.ofMillis(200));
        return report;
    }

    /** The history, opened from the main screen's log button. */
    ListView history() {
        main.findViewById(R.id.log_dtc).performClick();
        host.settle();
        return host.top(DTCListActivity.class).findViewById(R.id.dtc_log_list);
    }

    /** A row of the history, tapped. */
    DTCActivity fromHistory(int row) {
        ListView list = history();
        list.performItemClick(null, row, row);
        host.settle();
        return host.top(DTCActivity.class);
    }
}
