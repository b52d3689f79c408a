/*
 * Drives MainActivity under Robolectric through handleCall with an Answer listener, in the same
 * way as the front end. The tests check the answers, the bytes the printers receive and which
 * receivers stay registered. Before each test, setUp grants the Bluetooth permissions, builds a
 * resumed activity and enables its adapter. Helpers then create devices on the shadow adapter and
 * the USB manager, send system broadcasts, and run the main looper until an answer arrives.
 * Bluetooth output is read from the shadow socket that the activity opens; USB output is read from
 * the static buffer that ShadowUsbPrinterConnection fills.
 */
package com.norsario.caisse;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import unnamed.BondReceiver;
import unnamed.DiscoveryReceiver;
import unnamed.ResultListener;
import unnamed.UsbPermissionReceiver;

/** MainActivity called as the front end calls it: through handleCall. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinterConnection.class)
public class MainActivityTest {

    /**
     * Address of the Bluetooth printer that most tests create with device() and pass as the
     * address argument.
     */
    private static final String PRINTER = "AA:BB:CC:DD:EE:01";

    /**
     * Kept so that the destroy test can take the activity through the rest of its lifecycle.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * This is the adapter returned by the activity itself, so shadow changes made to it reach the
     * activity's code.
     */
    private BluetoothAdapter adapter;

    /** The front end's side of one call. */
    static final class Answer implements ResultListener {
        /**
         * Each callback sets its field first and done last, so once a waitFor on done returns,
         * value or error can be read; a success leaves error null and a failure leaves value null.
         */
        boolean done;
        Object value;
        String error;

        @Override
        public void success(Object value) {
            this.value = value;
            done = true;
        }

        @Override
        public void error(String message) {
            this.error = message;
            done = true;
        }
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        // setup() takes the activity from creation through to resumed, as a launch would.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        adapter = activity.bluetoothAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow's buffer is static and shared by every connection, so it is emptied here to
        // keep bytes from an earlier test out of this one's assertions.
        ShadowUsbPrinterConnection.received.reset();
    }

    // ---- helpers ----

    private Answer call(String method, Map<String, Object> arguments) {
        // Blocks until the listener has been called. Tests whose answer needs a broadcast or a
        // socket read first use handleCall directly instead.
        Answer answer = new Answer();
        activity.handleCall(method, arguments, answer);
        waitFor(() -> answer.done);
        return answer;
    }

    /**
     * Builds an argument map from alternating keys and values; for example, args("address",
     * PRINTER) gives a map with the single key address. An odd count throws
     * ArrayIndexOutOfBoundsException on the missing value, and a repeated key keeps its last
     * value.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Runs the main looper (broadcasts, answers) until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Deadline ten seconds from now; once it has passed, the loop fails with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper is idled before each check, so work already queued on the main thread
            // runs even when the condition holds on the first pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives work on other threads time to progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private BluetoothDevice device(String address, String name, int deviceClass) {
        // getRemoteDevice gives the device for that address; its name and class are then set on
        // its shadow, and a null name stays null.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private void broadcast(String action, BluetoothDevice device, int bondState) {
        Intent intent = new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        // A zero leaves out EXTRA_BOND_STATE, which BondReceiver then reads as
        // BluetoothDevice.ERROR and ignores; the discovery broadcasts pass zero and a null device.
        if (bondState != 0) intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, bondState);
        activity.sendBroadcast(intent);
        // Idling delivers the broadcast before the method returns, so the caller's next assertion
        // already sees the receiver's effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long receivers(Class<?> type) {
        // Counts the receivers of the given class registered with the application, so tests can
        // check that a receiver is registered once and is gone when its work ends.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .map(wrapper -> (BroadcastReceiver) wrapper.broadcastReceiver).filter(type::isInstance).count();
    }

    private UsbManager usbManager() {
        // "usb" is the name of the UsbManager system service.
        return (UsbManager) activity.getSystemService("usb");
    }

    private UsbDevice usbDevice(String name, String product, int interfaceClass, boolean permission, UsbEndpoint... endpoints) {
        // One interface of the given class holding the endpoints passed in, inside one
        // configuration; the printer tests vary only the class and the endpoints.
        UsbInterface usbInterface = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        usbInterface.setEndpoints(endpoints);
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0x0416, 0x5011, 0, 0, 0, "Norsario", product, "1.0",
                new UsbConfiguration[] {configuration}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "";
                    }
                });
        // Registers the device with the shadow manager, with permission granted or not, so that it
        // is among the connected USB devices the manager reports.
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private UsbDevice usbPrinter(int interfaceClass, boolean permission) {
        // A bulk IN endpoint (0x82), then the bulk OUT one (0x01, type 2) that the receipt goes to.
        return usbDevice("/dev/bus/usb/001/002", "Ticket 80", interfaceClass, permission,
                new UsbEndpoint(0x82, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0));
    }

    private static byte[] receipt(int size) {
        byte[] bytes = new byte[size];
        // Each byte depends on its position, so a lost, repeated or reordered chunk changes the
        // data. i*7 alone repeats every 256 bytes, and i/256 shifts each block: byte 0 is 0, while
        // byte 256 is 1792+1 cast to a byte, which is 1.
        for (int i = 0; i < size; i++) bytes[i] = (byte) (i * 7 + i / 256);
        return bytes;
    }

    static byte[] readBluetoothPrinter(MainActivity activity, int count) throws Exception {
        // The socket field is set only once the activity has connected, so the read waits for it
        // first.
        waitFor(() -> activity.socket != null);
        byte[] data = new byte[count];
        // readFully blocks until count bytes have been written to the shadow socket, or throws
        // EOFException if the stream ends sooner.
        new DataInputStream(shadowOf(activity.socket).getOutputStreamSink()).readFully(data);
        return data;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object status, String key) {
        // Unchecked casts: status is the map answered by the status call, and key names one of its
        // lists of device maps.
        return (List<Map<String, Object>>) ((Map<String, Object>) status).get(key);
    }

    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        List<Object> values = new ArrayList<>();
        // One value per row, in row order, with null for a row that lacks the key.
        for (Map<String, Object> row : rows) values.add(row.get(key));
        return values;
    }

    // ---- calls ----

    @Test
    public void statusListsBondedDevicesPrintersFirstAndUsbPrinters() {
        BluetoothDevice named = device(PRINTER, "xp-58 Cuisine", 0x1F00);
        BluetoothDevice imaging = device("AA:BB:CC:DD:EE:02", "Bureau", 0x0600);
        BluetoothDevice audio = device("AA:BB:CC:DD:EE:03", "POS Enceinte", 0x0400);
        BluetoothDevice unnamed = device("AA:BB:CC:DD:EE:04", null, 0x1F00);
        shadowOf(adapter).setBondedDevices(Set.of(named, imaging, audio, unnamed));
        usbPrinter(7, true);
        // A keyboard: interrupt IN endpoint only, so not a printer whatever its class.
        usbDevice("/dev/bus/usb/001/003", "Clavier", 7, true, new UsbEndpoint(0x81, 3, 8, 10));

        // The test passes no arguments, yet status lists both Bluetooth and USB devices.
        Answer answer = call("status", args());

        assertNull(answer.error);
        Map<?, ?> status = (Map<?, ?>) answer.value;
        assertEquals(true, status.get("enabled"));
        assertEquals(false, status.get("scanning"));
        List<Map<String, Object>> bonded = list(status, "bluetooth");
        // Printers come first and then the rest, each group by name ignoring case, as
        // DeviceInfoComparator orders. So Bureau comes before xp-58 Cuisine, and the address that
        // serves as the nameless device's name comes before POS Enceinte.
        assertEquals(Arrays.asList("Bureau", "xp-58 Cuisine", "AA:BB:CC:DD:EE:04", "POS Enceinte"), column(bonded, "name"));
        assertEquals(Arrays.asList(true, true, false, false), column(bonded, "printer"));
        // named is false only for the device whose name was null.
        assertEquals(Arrays.asList(true, true, false, true), column(bonded, "named"));
        // With no scan run yet, no bonded device is marked near.
        assertEquals(Arrays.asList(false, false, false, false), column(bonded, "near"));
        assertEquals("AA:BB:CC:DD:EE:02", bonded.get(0).get("address"));
        // Only the printer is listed under usb, with its product name and its device path as id;
        // the keyboard is left out.
        assertEquals(List.of(Map.of("name", "Ticket 80", "id", "/dev/bus/usb/001/002")), list(status, "usb"));

        // With the adapter off, status still answers: enabled is false and the device lists are
        // empty.
        shadowOf(adapter).setEnabled(false);
        status = (Map<?, ?>) call("status", args()).value;
        assertEquals(false, status.get("enabled"));
        assertTrue(list(status, "bluetooth").isEmpty());
        assertTrue(list(status, "nearby").isEmpty());
    }

    @Test
    public void scanListsNewDevicesAsNearbyAndMarksBondedOnesNear() {
        BluetoothDevice bonded = device(PRINTER, "Ticket BT", 0x0600);
        shadowOf(adapter).setBondedDevices(Set.of(bonded));

        // scan answers straight away with scanning true; the discovery broadcasts that follow come
        // from the test itself.
        Answer started = call("scan", args());
        assertNull(started.error);
        assertEquals(true, ((Map<?, ?>) started.value).get("scanning"));
        // The started and finished broadcasts reach DiscoveryReceiver, which sets the activity's
        // discovering flag that status reports as scanning.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:05", "MTP-2", 0x1F00), 0);
        broadcast(BluetoothDevice.ACTION_FOUND, device("AA:BB:CC:DD:EE:06", "Téléphone", 0x0200), 0);
        // The bonded printer is found too; it must not join nearby, but must be marked near in the
        // bluetooth list.
        broadcast(BluetoothDevice.ACTION_FOUND, bonded, 0);
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, 0);

        Map<?, ?> status = (Map<?, ?>) call("status", args()).value;
        assertEquals(false, status.get("scanning"));
        List<Map<String, Object>> nearby = list(status, "nearby");
        // nearby keeps the order in which devices were found and holds each unbonded device,
        // whether it is a printer or not.
        assertEquals(Arrays.asList("AA:BB:CC:DD:EE:05", "AA:BB:CC:DD:EE:06"), column(nearby, "address"));
        assertEquals(Arrays.asList(true, false), column(nearby, "printer"));
        assertEquals(Arrays.asList(true, true), column(nearby, "near"));
        assertEquals(List.of(true), column(list(status, "bluetooth"), "near"));

        // A second scan starts from an empty list, with the same receiver.
        assertNull(call("scan", args()).error);
        assertTrue(list(call("status", args()).value, "nearby").isEmpty());
        // receivers() counts every registration with the application, so registering a second
        // DiscoveryReceiver would make this 2.
        assertEquals(1, receivers(DiscoveryReceiver.class));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, scan answers this error instead of starting.
        assertEquals("Activez le Bluetooth du téléphone.", call("scan", args()).error);
    }

    @Test
    public void pairAnswersTheNameOnceBondedOrTheRefusal() {
        BluetoothDevice printer = device(PRINTER, "Ticket BT", 0x0600);
        // setCreatedBond(true) lets createBond succeed on the shadow, so pair has to wait for a
        // bond broadcast before answering.
        shadowOf(printer).setCreatedBond(true);
        Answer answer = new Answer();
        activity.handleCall("pair", args("address", PRINTER), answer);
        // A broadcast sent before BondReceiver is registered would not reach it, so the test waits
        // for the registration first.
        waitFor(() -> receivers(BondReceiver.class) == 1);
        // Another device's bond changes leave the wait alone.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, device("AA:BB:CC:DD:EE:09", "Autre", 0x0600), 12);
        // broadcast() has already run the looper, so if the other device's change had ended the
        // wait, the answer would be here.
        assertFalse(answer.done);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, printer, 12);
        waitFor(() -> answer.done);
        assertEquals("Ticket BT", answer.value);
        assertNull(answer.error);
        // Once pairing has answered, its BondReceiver is unregistered.
        assertEquals(0, receivers(BondReceiver.class));

        BluetoothDevice bonded = device("AA:BB:CC:DD:EE:07", "Déjà jumelée", 0x0600);
        // An already bonded device answers with its name at once, without any broadcast.
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals("Déjà jumelée", call("pair", args("address", "AA:BB:CC:DD:EE:07")).value);

        // This device is created without setCreatedBond, and the test expects pairing it to fail
        // with the message below.
        device("AA:BB:CC:DD:EE:08", "Éteinte", 0x0600);
        assertEquals("Jumelage impossible : allumez l'imprimante et rapprochez-la du téléphone.",
                call("pair", args("address", "AA:BB:CC:DD:EE:08")).error);
    }

    @Test
    public void printBluetoothSendsEveryCopyWholeAndReusesTheSocket() throws Exception {
        device(PRINTER, "Ticket BT", 0x0600);
        byte[] receipt = receipt(1300);
        Answer first = new Answer();
        // Two copies of a 1300-byte receipt: the printer must read 2600 bytes, made of the receipt
        // twice in a row with nothing in between.
        activity.handleCall("printBluetooth", args("address", PRINTER, "bytes", receipt, "copies", 2), first);
        // The bytes are read before waiting for the answer; this returns once all 2600 have
        // arrived.
        byte[] received = readBluetoothPrinter(activity, 2600);
        waitFor(() -> first.done);
        // A successful print answers with the printer's name.
        assertEquals("Ticket BT", first.value);
        assertArrayEquals(receipt, Arrays.copyOfRange(received, 0, 1300));
        assertArrayEquals(receipt, Arrays.copyOfRange(received, 1300, 2600));

        // The first print's socket, kept to check that a second print to the same address keeps
        // the same socket.
        BluetoothSocket socket = activity.socket;
        Answer second = new Answer();
        // No copies argument is given, and exactly 20 bytes are expected, so one copy is sent.
        activity.handleCall("printBluetooth", args("address", PRINTER, "bytes", receipt(20)), second);
        assertArrayEquals(receipt(20), readBluetoothPrinter(activity, 20));
        waitFor(() -> second.done);
        assertSame(socket, activity.socket);

        // An argument that is not a Bluetooth address makes the print fail with an error and no
        // value, and leaves the socket field null.
        Answer wrong = call("printBluetooth", args("address", "pas-une-adresse", "bytes", receipt));
        assertNotNull(wrong.error);
        assertNull(wrong.value);
        assertNull(activity.socket);
    }

    @Test
    public void printUsbSendsTheReceiptOnceAllowed() {
        // With 10000 bytes, the shadow connection appends every bulkTransfer, so the whole receipt
        // must arrive exactly once and in order.
        byte[] receipt = receipt(10000);
        usbPrinter(7, true);
        // Permission is granted up front, so no permission broadcast is needed and call() can wait
        // directly.
        Answer answer = call("printUsb", args("id", "/dev/bus/usb/001/002", "bytes", receipt, "copies", 1));
        assertEquals("Ticket 80", answer.value);
        assertArrayEquals(receipt, ShadowUsbPrinterConnection.received.toByteArray());
    }

    @Test
    public void printUsbAsksPermissionAndAnswersTheRefusal() {
        // With no USB device connected at all, printUsb answers this error.
        assertEquals("Aucune imprimante USB branchée (câble OTG).", call("printUsb", args("id", "x", "bytes", receipt(10))).error);

        // A vendor-specific interface (255) serves as a printer's too.
        usbPrinter(255, false);
        // Runs the same request twice, answering the permission request with a grant and then with
        // a refusal.
        for (boolean granted : new boolean[] {true, false}) {
            // The buffer is emptied on each pass, so the size check counts only this pass's bytes.
            ShadowUsbPrinterConnection.received.reset();
            Answer answer = new Answer();
            // An unknown id falls back on the first USB printer.
            activity.handleCall("printUsb", args("id", "inconnu", "bytes", receipt(10)), answer);
            // Without permission, the activity registers one UsbPermissionReceiver and waits for
            // its broadcast.
            assertEquals(1, receivers(UsbPermissionReceiver.class));
            // The test sends the reply itself on the activity's usbPermissionAction, restricted to
            // the app's package, because that receiver is registered as not exported.
            activity.sendBroadcast(new Intent(activity.usbPermissionAction).setPackage(activity.getPackageName())
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            waitFor(() -> answer.done);
            // UsbPermissionReceiver unregisters itself on its first broadcast, so none remains
            // after either outcome.
            assertEquals(0, receivers(UsbPermissionReceiver.class));
            assertEquals(granted ? "Ticket 80" : null, answer.value);
            assertEquals(granted ? null : "Accès à l'imprimante USB refusé : autorisez Comptoir Démo à l'utiliser.", answer.error);
            // A grant sends the 10 bytes; a refusal sends none.
            assertEquals(granted ? 10 : 0, ShadowUsbPrinterConnection.received.size());
        }
    }

    @Test
    public void destroyClosesTheSocketAndStopsTheScan() throws Exception {
        device(PRINTER, "Ticket BT", 0x0600);
        Answer printed = new Answer();
        // The print opens the socket that destroying the activity must close.
        activity.handleCall("printBluetooth", args("address", PRINTER, "bytes", receipt(10)), printed);
        readBluetoothPrinter(activity, 10);
        waitFor(() -> printed.done);
        BluetoothSocket socket = activity.socket;
        // The scan leaves discovery running and a DiscoveryReceiver registered.
        call("scan", args());
        assertTrue(adapter.isDiscovering());

        // Pause, stop and destroy run in lifecycle order, as when the system ends the activity.
        controller.pause().stop().destroy();

        // After destroy, the socket is closed and both the socket and connectedAddress fields are
        // null.
        assertFalse(socket.isConnected());
        assertNull(activity.socket);
        assertNull(activity.connectedAddress);
        // Destroying also unregisters the discovery receiver and stops the adapter's discovery.
        assertEquals(0, receivers(DiscoveryReceiver.class));
        assertFalse(adapter.isDiscovering());
    }
}
