/*
 * Stand-in for the Bluetooth LE OBD adapter "F.F.C." (an ELM327-type interface) and the car behind
 * it, on Robolectric's Bluetooth shadows. Installed into a run with ObdAdapter.install(); from then
 * on a scan finds it by name, connectGatt connects, service discovery offers its service with a
 * write and a notify characteristic, and each command written is answered, after the write has
 * completed, as such an adapter answers: the reply, then "\r\r>", in notifications of 20 bytes at
 * most, posted to the main looper a few milliseconds later, as the radio link takes its time. The replies are worked out from the command and the car state
 * below; the faults that the app handles are set on the same fields.
 */
package obd;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public class ObdAdapter {

    public static final String NAME = "F.F.C.";
    public static final String ADDRESS = "00:1A:7D:0B:D0:01";
    static final UUID SERVICE = UUID.fromString("713d0000-503e-4c75-ba94-3148f18d941e");
    static final UUID NOTIFY = UUID.fromString("713d0002-503e-4c75-ba94-3148f18d941e");
    static final UUID WRITE = UUID.fromString("713d0003-503e-4c75-ba94-3148f18d941e");
    static final long LATENCY_MS = 20;
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** The car: stored (mode 03) and pending (mode 07) codes, such as "P0133". */
    public final List<String> stored = Collections.synchronizedList(new ArrayList<>());
    public final List<String> pending = Collections.synchronizedList(new ArrayList<>());
    /** The car: the bytes of each data identifier read with service 22, e.g. "3806" → "01 2C". */
    public final Map<String, String> identifiers = Collections.synchronizedMap(new HashMap<>());
    /** Fault: what the car answers to every OBD request instead, e.g. "UNABLE TO CONNECT", "NO DATA". */
    public volatile String carAnswer;
    /** Fault: the adapter drops the link right after the services are discovered. */
    public volatile boolean dropsLink;
    /** Fault: the first connection fails, as the phone's stack reports it (status 133). */
    public volatile boolean failsFirstConnection;

    /** Every command written to it, as text. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean echo = true;
    private boolean spaces = true;

    /** Puts the adapter in range of the phone, whose Bluetooth is on, with the given car. */
    public static ObdAdapter install(String... storedCodes) {
        return install(-55, storedCodes);
    }

    /** The same, advertising at this signal strength (dBm). */
    public static ObdAdapter install(int rssi, String... storedCodes) {
        ObdAdapter obd = new ObdAdapter();
        Collections.addAll(obd.stored, storedCodes);
        BluetoothAdapter phone = BluetoothAdapter.getDefaultAdapter();
        phone.enable();
        BluetoothDevice device = phone.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(obd::connect);
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[name.length + 2];
        advertisement[0] = (byte) (name.length + 1);
        advertisement[1] = 0x09; // complete local name
        System.arraycopy(name, 0, advertisement, 2, name.length);
        shadowOf(phone.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos()));
        return obd;
    }

    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);

        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                deliver(gatt, () -> app.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                deliver(gatt, () -> app.onServicesDiscovered(g, status));
                if (dropsLink) {
                    main.postDelayed(() -> shadow.notifyDisconnection(ADDRESS), LATENCY_MS);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String command = new String(c.getValue(), StandardCharsets.US_ASCII);
                deliver(gatt, () -> app.onCharacteristicWrite(g, c, status));
                String reply = (echo ? command.trim() + "\r" : "") + answer(command) + "\r\r>";
                for (int i = 0; i < reply.length(); i += 20) {
                    byte[] chunk = reply.substring(i, Math.min(reply.length(), i + 20)).getBytes(StandardCharsets.US_ASCII);
                    deliver(gatt, () -> {
                        notify.setValue(chunk);
                        app.onCharacteristicChanged(g, notify);
                    });
                }
            }
        });
        if (failsFirstConnection) {
            failsFirstConnection = false;
            deliver(gatt, () -> app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        main.postDelayed(() -> shadow.notifyConnection(ADDRESS), LATENCY_MS);
    }

    /** As the Bluetooth stack does: later, on the main thread, and never to a closed client. */
    private void deliver(BluetoothGatt gatt, Runnable callback) {
        main.postDelayed(() -> {
            if (!shadowOf(gatt).isClosed()) {
                callback.run();
            }
        }, LATENCY_MS);
    }

    /** The adapter's answer to one command, without the prompt. */
    String answer(String command) {
        String cmd = command.trim().toUpperCase().replace(" ", "");
        received.add(cmd);
        if (cmd.startsWith("AT")) {
            if (cmd.equals("ATZ") || cmd.equals("ATD")) {
                echo = true;
                spaces = true;
                return cmd.equals("ATZ") ? "ELM327 v1.5" : "OK";
            }
            if (cmd.equals("ATE0") || cmd.equals("ATE1")) {
                echo = cmd.endsWith("1");
            } else if (cmd.equals("ATS0") || cmd.equals("ATS1")) {
                spaces = cmd.endsWith("1");
            } else if (cmd.equals("ATDP")) {
                return "AUTO, ISO 15765-4 (CAN 11/500)";
            }
            return "OK";
        }
        if (carAnswer != null) {
            return carAnswer;
        }
        switch (cmd) {
            case "0100":
                return bytes("41 00 BE 3F A8 13");
            case "0101":
                return bytes(String.format("41 01 %02X 07 65 04", (stored.isEmpty() ? 0 : 0x80) | stored.size()));
            case "03":
                return codes("43", stored);
            case "07":
                return codes("47", pending);
            case "04":
                stored.clear();
                pending.clear();
                return bytes("44");
            case "1003":
                return bytes("50 03 00 32 01 F4");
            default:
                if (cmd.startsWith("22") && cmd.length() == 6) {
                    String data = identifiers.get(cmd.substring(2));
                    return data == null ? "NO DATA" : bytes("62 " + cmd.substring(2, 4) + " " + cmd.substring(4) + " " + data);
                }
                return "?";
        }
    }

    /** Mode 03 and 07 in the CAN form: the service byte, a count byte, then two bytes a code. */
    private String codes(String service, List<String> list) {
        StringBuilder reply = new StringBuilder(service).append(String.format(" %02X", list.size()));
        synchronized (list) {
            for (String code : list) {
                int first = "PCBU".indexOf(code.charAt(0)) << 6 | Integer.parseInt(code.substring(1, 2)) << 4
                        | Integer.parseInt(code.substring(2, 3), 16);
                reply.append(String.format(" %02X %s", first, code.substring(3)));
            }
        }
        return bytes(reply.toString());
    }

    private String bytes(String text) {
        return spaces ? text : text.replace(" ", "");
    }
}
