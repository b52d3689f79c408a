/*
 * Walks MainActivity through one status call and one Bluetooth print, in the same way as a front
 * end, and writes each answer and the bytes the printer received to standard output. It reuses
 * MainActivityTest's Answer, waitFor and readBluetoothPrinter, so it follows the tests' steps but
 * makes no assertions of its own.
 */
package com.norsario.caisse;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

/**
 * The start: Robolectric launches MainActivity, this class plays the front end through handleCall
 * and prints each answer. The Bluetooth printer is Robolectric's stand-in. Run it with
 * {@code mvn -B test -Dtest=ExampleRun -Dtexte="..."}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The printed text comes from the texte system property; by default it is a three-line
        // receipt.
        String text = System.getProperty("texte", "Comptoir Démo\nCafé 2,50 EUR\nMerci !\n");
        // Permissions are granted before the activity is built, so they hold from its first
        // lifecycle step.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BluetoothAdapter adapter = activity.bluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName("Imprimante Ticket 58");
        shadowOf(printer).setBluetoothClass(new BluetoothClass(0x0680));
        // The printer is bonded, named and given a device class, so status lists it among the
        // bonded devices.
        shadowOf(adapter).setBondedDevices(Set.of(printer));

        MainActivityTest.Answer status = new MainActivityTest.Answer();
        activity.handleCall("status", Map.of(), status);
        MainActivityTest.waitFor(() -> status.done);
        System.out.println("status -> " + status.value);

        // UTF-8 is used both to encode and to decode, so accented letters come back out as they
        // were sent.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        MainActivityTest.Answer print = new MainActivityTest.Answer();
        activity.handleCall("printBluetooth",
                Map.of("address", printer.getAddress(), "bytes", bytes, "copies", 1), print);
        // The bytes are read before waiting for the answer; readFully returns only once all of
        // them have arrived at the socket.
        byte[] received = MainActivityTest.readBluetoothPrinter(activity, bytes.length);
        MainActivityTest.waitFor(() -> print.done);
        // Prints the error if the call failed, otherwise the value it answered.
        System.out.println("printBluetooth -> " + (print.error == null ? print.value : "erreur : " + print.error));
        System.out.println("l'imprimante a reçu " + received.length + " octets :");
        System.out.println(new String(received, StandardCharsets.UTF_8));
    }
}
