/*
 * Handles requests that arrive through handleCall: it reports Bluetooth and USB state, scans for
 * nearby Bluetooth devices, pairs with a device and sends print bytes over Bluetooth SPP or USB.
 * Pairing and both kinds of printing run on one worker thread, and every reply is posted back
 * through a handler on the main looper. A Bluetooth print keeps its socket in fields and reuses it
 * for the same address within 30 s of its last use. A USB print first gets permission through a
 * broadcast, then writes to the first bulk OUT endpoint of a printer or vendor-specific interface.
 * status copies foundDevices, which each scan clears, and merges it with bonded devices and
 * attached USB printers; onDestroy closes the socket, unregisters the discovery receiver and
 * cancels discovery.
 */
package com.norsario.caisse;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import unnamed.BaseActivity;
import unnamed.BondReceiver;
import unnamed.CollectionSizes;
import unnamed.CollectionUtils;
import unnamed.CoroutineChecks;
import unnamed.DeviceInfoComparator;
import unnamed.DiscoveryReceiver;
import unnamed.EmptySetHolder;
import unnamed.Equality;
import unnamed.IntSpan;
import unnamed.KeyValue;
import unnamed.MapUtils;
import unnamed.PostedResult;
import unnamed.PostedTask;
import unnamed.RangeIterator;
import unnamed.Ranges;
import unnamed.ReceiverCompat;
import unnamed.RegexFlag;
import unnamed.ResultCallback;
import unnamed.ResultListener;
import unnamed.UsbPermissionReceiver;

/**
 * Activité qui imprime sur une imprimante Bluetooth (SPP) ou USB, et qui
 * cherche et jumelle les appareils Bluetooth.
 */
public final class MainActivity extends BaseActivity {

    /**
     * Passed as the PendingIntent flags below Android 12, where FLAG_MUTABLE is not used.
     */
    public static final int NO_FLAGS = 0;

    // Socket SPP persistant vers la dernière imprimante Bluetooth utilisée.
    public BluetoothSocket socket;
    /**
     * Address the open socket is connected to; printBluetooth reuses the socket only when the
     * requested address is equal to it, and closeSocket clears it to null.
     */
    public String connectedAddress;
    // Dernière utilisation du socket : il n'est réutilisé que dans les 30 s
    // qui suivent.
    public long lastUseMillis;

    /**
     * Standard Serial Port Profile UUID, passed to both the secure and the insecure RFCOMM socket
     * calls.
     */
    public final UUID sppUuid =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * A single thread runs the queued tasks one at a time in submission order, so two pairings or
     * prints never use the shared socket at the same time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every reply goes through this handler, so listeners are invoked from the main looper
     * whichever thread produced the result.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Appareils découverts pendant le dernier scan (adresse -> infos).
    public final LinkedHashMap foundDevices = new LinkedHashMap();
    /**
     * Volatile so that a value written on one thread is seen by status and onDestroy on another.
     */
    public volatile boolean discovering;
    /**
     * Created and registered only once, on the first scan; onDestroy unregisters it.
     */
    public DiscoveryReceiver discoveryReceiver;
    /**
     * The receiver filter and the permission intent both use this action, so they must stay
     * identical.
     */
    public final String usbPermissionAction = "com.norsario.caisse.USB_PERMISSION";

    /**
     * Wraps the listener and a value in a PostedResult and queues it on the main looper.
     */
    public static final void postResult(MainActivity activity, final ResultListener callback, final Serializable value) {
        activity.mainHandler.post(new PostedResult(callback, 21, value));
    }

    /**
     * Queues a string result or an error message for the listener; each call here passes null for
     * one of the two.
     */
    public static final void postStrings(MainActivity activity, final ResultListener callback, final String result, final String error) {
        activity.mainHandler.post(new PostedTask(9, callback, result, error));
    }

    /**
     * Point d'entrée de l'interface : exécute la méthode demandée et répond à {@code result} sur le
     * fil principal. Le jumelage et les impressions, qui bloquent, passent par {@code executor}.
     */
    public final void handleCall(String method, Map arguments, final ResultListener result) {
        final String address = (String) arguments.get("address");
        final byte[] bytes = (byte[]) arguments.get("bytes");
        // A missing copies argument means one copy; writeChunks and printUsb also raise zero or
        // negative counts to one.
        Integer copiesArgument = (Integer) arguments.get("copies");
        final int copies = copiesArgument == null ? 1 : copiesArgument;
        try {
            // status and scan answer at once on the calling thread; pair and both prints answer
            // later from the executor.
            switch (method) {
                case "status":
                    postResult(this, result, (Serializable) status());
                    break;
                case "scan":
                    // Any exception from scanDevices goes to the catch below and is reported as an
                    // error. When the scan starts, the reply is the status map, whose scanning
                    // entry reflects the start.
                    scanDevices();
                    postResult(this, result, (Serializable) status());
                    break;
                case "pair":
                    answerLater(result, () -> pairDevice(address));
                    break;
                case "printBluetooth":
                    answerLater(result, () -> printBluetooth(address, bytes, copies));
                    break;
                case "printUsb":
                    // Permission is resolved first; only a granted device is queued for printing,
                    // and a refusal message is sent back as an error.
                    requestUsbPermission((String) arguments.get("id"),
                            device -> answerLater(result, () -> printUsb((UsbDevice) device, bytes, copies)),
                            message -> postStrings(this, result, null, (String) message));
                    break;
                default:
                    // An unknown method name is answered as an error, never as a result.
                    postStrings(this, result, null, "Méthode inconnue : " + method);
            }
        } catch (Exception e) {
            // Exceptions thrown synchronously by the cases above are reported here; exceptions
            // from queued tasks are caught in answerLater instead.
            postStrings(this, result, null, errorMessage(e));
        }
    }

    /** Exécute la tâche sur {@code executor} et répond son résultat, ou le message de son erreur. */
    public final void answerLater(final ResultListener result, final Callable<String> task) {
        // The task runs on the worker thread, so a blocking call such as latch.await or connect
        // does not hold up the main looper.
        executor.execute(() -> {
            try {
                // A task that returns null is sent back as a null result with a null error.
                postStrings(this, result, task.call(), null);
            } catch (Exception e) {
                postStrings(this, result, null, errorMessage(e));
            }
        });
    }

    /**
     * Falls back to toString when the message is null; for example, a NullPointerException without
     * a message gives its class name.
     */
    public static String errorMessage(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    @Override
    public final void onDestroy() {
        // The socket is closed first, before the receiver and discovery cleanup, each of which may
        // fail on its own.
        closeSocket();
        try {
            // unregisterReceiver throws if the receiver is not registered; that error is ignored
            // so the rest of the cleanup still runs.
            DiscoveryReceiver receiver = this.discoveryReceiver;
            if (receiver != null) {
                unregisterReceiver(receiver);
            }
        } catch (Exception ignored) {
        }
        try {
            BluetoothAdapter adapter;
            // Discovery is cancelled only if this activity started one; a SecurityException from a
            // missing permission is ignored.
            if (this.discovering && (adapter = this.bluetoothAdapter()) != null) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException ignored) {
        }
        super.onDestroy();
    }

    public final BluetoothAdapter bluetoothAdapter() {
        // getSystemService may return null; instanceof is false for null, so the method then
        // returns null instead of failing.
        Object service = this.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothManager manager = service instanceof BluetoothManager ? (BluetoothManager)service : null;
        return manager == null ? null : manager.getAdapter();
    }

    /** Informations d'un appareil Bluetooth, sous forme de table. */
    public static Map deviceInfo(BluetoothDevice device, boolean near) {
        // A device with no name is treated as the empty string, so the regex test and the named
        // entry need no null checks.
        String name = device.getName();
        if (name == null) {
            name = "";
        }
        BluetoothClass bclass = device.getBluetoothClass();
        // Null when the device reports no class; both class tests are then false, so the name
        // alone decides.
        Integer major = bclass == null ? null : bclass.getMajorDeviceClass();
        // Classes majeures qui excluent une imprimante : audio/vidéo,
        // téléphone, ordinateur, objet connecté.
        boolean printerClass = major != null && (
                major == BluetoothClass.Device.Major.AUDIO_VIDEO
                        || major == BluetoothClass.Device.Major.PHONE
                        || major == BluetoothClass.Device.Major.COMPUTER
                        || major == BluetoothClass.Device.Major.WEARABLE
        );
        // Classe « imagerie » (1536), sinon un nom d'imprimante connu.
        boolean printerName;
        if (major != null && major == BluetoothClass.Device.Major.IMAGING) {
            printerName = true;
        } else {
            // When the returned flags include CASE_INSENSITIVE, UNICODE_CASE is added so that case
            // folding also covers non-ASCII letters.
            int flags = RegexFlag.IGNORE_CASE.value();
            Pattern pattern = Pattern.compile("print|pos|pt-?\\d|xp-|mtp|rpp|inner|mpt|goojprt|munbyn|zjiang|thermal|bluetoothprinter|58|80|k3\\d\\d",
                    (flags & Pattern.CASE_INSENSITIVE) != 0 ? flags | Pattern.UNICODE_CASE : flags);
            // find matches anywhere in the name, so "58" or "80" inside any name counts. For
            // example, "MTP-II" matches "mtp" and gives true.
            printerName = pattern.matcher(name).find();
        }
        // Les appareils sans nom sont affichés sous leur adresse.
        String displayName = name.length() == 0 ? device.getAddress() : name;
        // printer is true only when the name or imaging class matches and the major class is none
        // of the four excluded ones. For example, a phone named "POS 80" is reported as not a
        // printer.
        return MapUtils.mapOf(
                new KeyValue("name", displayName),
                new KeyValue("address", device.getAddress()),
                new KeyValue("printer", printerName && !printerClass),
                new KeyValue("near", near),
                new KeyValue("named", name.length() > 0)
        );
    }

    /** Indice de l'interface d'impression du périphérique USB, ou -1. */
    public static int findPrinterInterface(UsbDevice device) {
        // Interfaces are checked in order, and the first one that qualifies wins.
        int interfaceCount = device.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Indices 0 up to but not including the endpoint count.
            IntSpan endpoints = Ranges.until(0, usbInterface.getEndpointCount());
            boolean hasOutputEndpoint = false;
            RangeIterator iterator = endpoints.iterator();
            while (iterator.hasNext) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(iterator.nextInt());
                // Point d'accès « bulk » en sortie.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    hasOutputEndpoint = true;
                    break;
                }
            }
            // An interface with no bulk OUT endpoint is skipped even if its class is printer,
            // because nothing could be written to it.
            if (!hasOutputEndpoint) continue;
            // For example, a device with a HID interface 0 and a printer-class interface 1 that
            // has a bulk OUT endpoint gives 1.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                return i;
            }
            // Interface "vendor specific" (255) acceptée comme "imprimante" (7).
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                return i;
            }
        }
        // -1 means no usable interface; status and requestUsbPermission drop such devices, and
        // printUsb fails on them.
        return -1;
    }

    /** Ferme le socket Bluetooth ouvert et oublie l'imprimante associée. */
    public final void closeSocket() {
        // Close errors are ignored because the socket is discarded in any case.
        try {
            BluetoothSocket current = this.socket;
            if (current != null) {
                current.close();
            }
        } catch (Exception ignored) {
        }

        // The fields are cleared even when close fails, so the next print always opens a new
        // connection.
        this.socket = null;
        this.connectedAddress = null;
    }

    /** Ferme un socket Bluetooth dont la connexion a échoué. */
    private static void closeQuietly(BluetoothSocket candidate) {
        // Called on a candidate that failed to connect, which may still be null if creation itself
        // threw.
        try {
            if (candidate != null) {
                candidate.close();
            }
        } catch (Exception ignored) {
        }
    }

    /** État du Bluetooth, appareils jumelés et proches, imprimantes USB branchées. */
    public final Map status() {
        // A null adapter counts as disabled, so the bonded list is empty and nothing is
        // dereferenced.
        BluetoothAdapter adapter = this.bluetoothAdapter();
        final boolean enabled = adapter != null && adapter.isEnabled();
        LinkedHashMap snapshot;
        // The copy is taken under the map's lock, and the rest of the method reads only the copy.
        synchronized (this.foundDevices) {
            snapshot = new LinkedHashMap(this.foundDevices);
        }

        Iterable bonded;
        // Bonded devices are listed only while Bluetooth is enabled; a null set from the adapter
        // is replaced by an empty one.
        if (enabled) {
            bonded = adapter.getBondedDevices();
            if (bonded == null) {
                bonded = EmptySetHolder.INSTANCE;
            }
        } else {
            bonded = EmptySetHolder.INSTANCE;
        }

        // Bonded addresses go into a set so that each discovered entry can be checked for bonding
        // with a single lookup.
        ArrayList bondedAddressList = new ArrayList(CollectionSizes.sizeOrDefault(bonded));
        for (BluetoothDevice device : (Iterable<BluetoothDevice>) bonded) {
            bondedAddressList.add(device.getAddress());
        }
        Set bondedAddresses = CollectionUtils.toSet(bondedAddressList);

        ArrayList bondedInfos = new ArrayList(CollectionSizes.sizeOrDefault(bonded));
        for (BluetoothDevice device : (Iterable<BluetoothDevice>) bonded) {
            // A bonded device is marked near when the last scan's copy contains its address.
            bondedInfos.add(deviceInfo(device, snapshot.containsKey(device.getAddress())));
        }
        // Ordered with DeviceInfoComparator(3), so the reply order does not follow the adapter's
        // set order.
        List sortedBonded = CollectionUtils.sortedWith(bondedInfos, new DeviceInfoComparator(3));

        // Les « nouveaux » = ceux que la recherche a vus et qui ne sont pas
        // encore jumelés.
        LinkedHashMap unbonded = new LinkedHashMap();
        // The LinkedHashMap keeps the discovery order of the unbonded devices.
        for (Map.Entry entry : (Set<Map.Entry>) snapshot.entrySet()) {
            if (!bondedAddresses.contains(entry.getKey())) {
                unbonded.put(entry.getKey(), entry.getValue());
            }
        }

        // Imprimantes USB branchées : nom du produit (ou du fabricant) et identifiant.
        UsbManager usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        // Only devices with a usable printer interface are listed, so a printer that
        // findPrinterInterface rejects never appears.
        Iterable usbDevices = usbManager.getDeviceList().values();
        ArrayList printers = new ArrayList();
        for (Object item : usbDevices) {
            UsbDevice device = (UsbDevice) item;
            if (findPrinterInterface(device) >= 0) {
                printers.add(item);
            }
        }
        ArrayList usbInfos = new ArrayList(CollectionSizes.sizeOrDefault(printers));
        int printerCount = printers.size();
        for (int i = 0; i < printerCount; i++) {
            UsbDevice device = (UsbDevice) printers.get(i);
            // Name falls back from product to manufacturer to "USB".
            String productName = device.getProductName();
            if (productName == null) {
                productName = device.getManufacturerName();
                if (productName == null) {
                    productName = "USB";
                }
            }
            // The id is the system device name, the key that requestUsbPermission later looks up
            // in getDeviceList.
            usbInfos.add(MapUtils.mapOf(
                    new KeyValue("name", productName),
                    new KeyValue("id", device.getDeviceName())));
        }

        // Reply keys: enabled, scanning, bluetooth (bonded and sorted), nearby (discovered but not
        // bonded) and usb.
        return MapUtils.mapOf(
                new KeyValue("enabled", enabled),
                new KeyValue("scanning", this.discovering),
                new KeyValue("bluetooth", sortedBonded),
                new KeyValue("nearby", CollectionUtils.toList(unbonded.values())),
                new KeyValue("usb", usbInfos));
    }

    /** Lance la recherche des appareils Bluetooth à proximité. */
    public final void scanDevices() {
        BluetoothAdapter adapter = this.bluetoothAdapter();
        if (adapter == null) {
            CoroutineChecks.fail("Bluetooth indisponible sur ce téléphone.");
        } else if (!adapter.isEnabled()) {
            CoroutineChecks.fail("Activez le Bluetooth du téléphone.");
        } else {
            // Location must be enabled only from Android 9 through 11 (P up to, not including, S);
            // outside that range this check is skipped.
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.P && sdk < Build.VERSION_CODES.S) {
                LocationManager location = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                if (!location.isLocationEnabled()) {
                    CoroutineChecks.fail("Activez la localisation du téléphone : Android l'exige pour chercher les appareils Bluetooth.");
                    return;
                }
            }

            // The receiver is registered at most once; later scans reuse it.
            if (this.discoveryReceiver == null) {
                DiscoveryReceiver receiver = new DiscoveryReceiver(0, this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    ReceiverCompat.registerDiscoveryReceiver(this, receiver, filter);
                } else {
                    this.registerReceiver(receiver, filter);
                }

                this.discoveryReceiver = receiver;
            }

            // Earlier results are dropped so that status shows only what this scan finds; the
            // clear happens under the map's lock.
            synchronized (this.foundDevices) {
                this.foundDevices.clear();
            }

            // A discovery already running is cancelled first, so that startDiscovery begins a
            // fresh one.
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }

            // false from startDiscovery leaves discovering false and leads to the error message
            // below.
            this.discovering = adapter.startDiscovery();
            if (!this.discovering) {
                CoroutineChecks.fail("Le téléphone refuse de chercher les appareils Bluetooth : autorisez « Appareils à proximité » pour Comptoir Démo.");
            }

        }
    }

    /**
     * Jumelle le téléphone avec l'appareil donné et attend la fin du jumelage
     * (120 s au plus). Renvoie le nom de l'appareil.
     */
    public final String pairDevice(String address) throws InterruptedException {
        BluetoothAdapter adapter = this.bluetoothAdapter();
        if (adapter == null) {
            CoroutineChecks.fail("Bluetooth indisponible sur ce téléphone.");
            return null;
        } else {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and
            // answerLater reports it as an error.
            BluetoothDevice target = adapter.getRemoteDevice(address);
            String name = target.getName();
            if (name == null) {
                name = address;
            }
            // Déjà jumelé.
            if (target.getBondState() == BluetoothDevice.BOND_BONDED) {
                return name;
            } else {
                // Discovery is stopped before bonding starts.
                if (adapter.isDiscovering()) {
                    adapter.cancelDiscovery();
                }

                // The latch is counted down only through the BondReceiver built with it; the 120 s
                // await below bounds the wait.
                CountDownLatch latch = new CountDownLatch(1);
                BondReceiver bondReceiver = new BondReceiver(address, latch);
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ReceiverCompat.registerBondReceiver(this, bondReceiver, filter);
                } else {
                    this.registerReceiver(bondReceiver, filter);
                }

                try {
                    // Jumelage en cours.
                    if (!target.createBond() && target.getBondState() != BluetoothDevice.BOND_BONDING) {
                        throw new IllegalStateException("Jumelage impossible : allumez l'imprimante et rapprochez-la du téléphone.");
                    }

                    // await ends either at count zero or after 120 s; its return value is ignored
                    // because the bond state read below decides the outcome.
                    latch.await(120L, TimeUnit.SECONDS);
                } finally {
                    // Runs even when createBond throws or the wait is interrupted, so the receiver
                    // never stays registered.
                    try {
                        this.unregisterReceiver(bondReceiver);
                    } catch (Exception ignored) {
                    }

                }

                // A timeout, a cancel and a refused code all reach the failure message below. The
                // name is read again because it may only be known once bonding has finished.
                if (target.getBondState() == BluetoothDevice.BOND_BONDED) {
                    String bondedName = target.getName();
                    return bondedName != null ? bondedName : name;
                }
                CoroutineChecks.fail("Jumelage annulé ou code refusé. Le code de l'imprimante est souvent 0000 ou 1234.");
                return null;
            }
        }
    }

    public final String printBluetooth(String address, byte[] bytes, int copies) throws IOException, InterruptedException {
        BluetoothAdapter adapter = this.bluetoothAdapter();
        if (adapter == null) {
            CoroutineChecks.fail("Bluetooth indisponible sur ce téléphone.");
            return null;
        } else if (!adapter.isEnabled()) {
            CoroutineChecks.fail("Activez le Bluetooth du téléphone.");
            return null;
        } else {
            // Réutilise la connexion ouverte si c'est la même imprimante, encore
            // connectée et utilisée depuis moins de 30 s.
            BluetoothSocket existing = this.socket;
            // lastUseMillis starts at 0, so the first print is never fresh. Worked example: a
            // reuse 31 000 ms after the last print is not fresh either.
            long idleMillis = System.currentTimeMillis() - this.lastUseMillis;
            boolean fresh = idleMillis < 30000L;
            // Reuse requires four things: an existing socket, the same address, a connected socket
            // and the 30 s window.
            if (existing != null && Equality.areEqual(this.connectedAddress, address) && existing.isConnected() && fresh) {
                try {
                    writeChunks(existing, bytes, copies);
                    this.lastUseMillis = System.currentTimeMillis();
                    String deviceName = adapter.getRemoteDevice(address).getName();
                    return deviceName == null ? address : deviceName;
                } catch (Exception ignored) {
                    // When a write on the reused socket fails, the socket is dropped and the code
                    // falls through to a new connection, which sends every copy again from the
                    // start.
                    this.closeSocket();
                }
            } else {
                this.closeSocket();
            }

            // From here a new connection is built; the old socket has already been closed.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            // Discovery is stopped before connecting.
            adapter.cancelDiscovery();
            Exception lastError = null;
            int attempt = 0;
            // Deux tentatives, avec une pause de 1,2 s après la première.
            while (attempt < 2) {
                BluetoothSocket candidate = null;
                try {
                    try {
                        // Each attempt tries a secure socket, then an insecure one, so there are
                        // at most four connect calls in all.
                        candidate = device.createRfcommSocketToServiceRecord(this.sppUuid);
                        candidate.connect();
                    } catch (Exception secureError) {
                        // The failed secure socket is closed before the insecure one replaces it.
                        closeQuietly(candidate);
                        // À défaut, socket non sécurisé.
                        candidate = device.createInsecureRfcommSocketToServiceRecord(this.sppUuid);
                        candidate.connect();
                    }
                } catch (Exception connectError) {
                    // Reached only when the insecure connect also fails; the last error is kept as
                    // the cause of the final exception.
                    closeQuietly(candidate);
                    lastError = connectError;
                    // The 1.2 s pause happens only between the two attempts, never after the
                    // second.
                    if (attempt == 0) {
                        Thread.sleep(1200L);
                    }
                    attempt++;
                    continue;
                }
                // The socket is stored before writing, so a later print to the same address can
                // reuse it.
                this.socket = candidate;
                this.connectedAddress = address;
                // A write error here is thrown to the caller and is not retried.
                writeChunks(candidate, bytes, copies);
                this.lastUseMillis = System.currentTimeMillis();
                String finalName = adapter.getRemoteDevice(address).getName();
                return finalName == null ? address : finalName;
            }
            // Reached after two failed attempts; the message notes that the device stays paired.
            throw new IllegalStateException("Imprimante Bluetooth injoignable : allumez-la et rapprochez-la du téléphone (elle reste jumelée).", lastError);
        }
    }

    /**
     * Envoie les octets par paquets de 512 octets, avec une courte pause après
     * chaque paquet, autant de fois que demandé (au moins une).
     */
    public static void writeChunks(BluetoothSocket socket, byte[] bytes, int copies) throws IOException, InterruptedException {
        // The stream belongs to the socket and is not closed here; closeSocket closes the socket.
        OutputStream output = socket.getOutputStream();
        int chunkSize = 512;
        // For example, 1300 bytes and copies 2 gives chunks of 512, 512 and 276 for each copy: six
        // writes in all.
        for (int copy = 0; copy < Math.max(1, copies); copy++) {
            int offset = 0;
            // An empty array writes nothing at all, for any number of copies.
            while (offset < bytes.length) {
                int end = Math.min(offset + chunkSize, bytes.length);
                output.write(bytes, offset, end - offset);
                output.flush();
                // The 8 ms pause after each chunk spaces out the data; the 1300-byte example above
                // waits about 48 ms in total.
                Thread.sleep(8L);
                offset = end;
            }
        }
    }

    public final String printUsb(UsbDevice device, byte[] bytes, int copies) {
        // The interface is chosen the same way status filters devices, so a device listed by
        // status passes this check.
        int iface = findPrinterInterface(device);
        if (iface < 0) {
            CoroutineChecks.fail("Imprimante USB non reconnue.");
            return null;
        } else {
            UsbInterface usbInterface = device.getInterface(iface);
            IntSpan indices = Ranges.until(0, usbInterface.getEndpointCount());
            // All of the interface's endpoints are collected, and the first bulk OUT one is used.
            ArrayList endpoints = new ArrayList(CollectionSizes.sizeOrDefault(indices));
            RangeIterator indexIterator = indices.iterator();
            while (indexIterator.hasNext) {
                endpoints.add(usbInterface.getEndpoint(indexIterator.nextInt()));
            }

            // Premier point d'accès « bulk » en sortie.
            UsbEndpoint outputEndpoint = null;
            int endpointCount = endpoints.size();
            for (int index = 0; index < endpointCount; index++) {
                UsbEndpoint endpoint = (UsbEndpoint) endpoints.get(index);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    outputEndpoint = endpoint;
                    break;
                }
            }
            // findPrinterInterface only accepts interfaces with a bulk OUT endpoint, so this
            // branch is not expected for a chosen interface.
            if (outputEndpoint == null) {
                throw new NoSuchElementException("Collection contains no element matching the predicate.");
            }

            UsbManager manager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
            // openDevice returns null when the device cannot be opened, for example when
            // permission is missing.
            UsbDeviceConnection connection = manager.openDevice(device);
            if (connection == null) {
                CoroutineChecks.fail("Impossible d'ouvrir l'imprimante USB.");
                return null;
            } else {
                try {
                    // force=true lets Android detach a kernel driver that holds the interface.
                    connection.claimInterface(usbInterface, true);
                    // USB packets are 4096 bytes, against 512 for Bluetooth.
                    int packet = 4096;

                    for (int copy = 0; copy < Math.max(1, copies); copy++) {
                        int offset = 0;

                        while (offset < bytes.length) {
                            int size = Math.min(packet, bytes.length - offset);
                            // bulkTransfer sends from the start of the buffer, so each slice is
                            // copied out.
                            byte[] chunk = Arrays.copyOfRange(bytes, offset, offset + size);
                            // 5000 ms timeout; a negative return means the transfer failed.
                            int sent = connection.bulkTransfer(outputEndpoint, chunk, size, 5000);
                            if (sent < 0) {
                                throw new IllegalStateException("L'imprimante USB ne répond pas.");
                            }
                            // Avance du nombre d'octets réellement transmis.
                            offset += sent;
                        }
                    }

                    // The interface is released only after all copies have been sent; an exception
                    // skips this, but the connection is still closed.
                    connection.releaseInterface(usbInterface);
                } finally {
                    // Closed on every path, including when the transfer throws.
                    connection.close();
                }

                String productName = device.getProductName();
                return productName == null ? "USB" : productName;
            }
        }
    }

    public final void requestUsbPermission(String deviceName, final ResultCallback onGranted, final ResultCallback onRefused) {
        UsbManager manager = (UsbManager)this.getSystemService(Context.USB_SERVICE);
        // Looks up the id that status reported; a null or stale id falls back to the first printer
        // found.
        UsbDevice device = manager.getDeviceList().get(deviceName);
        if (device == null) {
            // À défaut, première imprimante USB branchée.
            for (UsbDevice candidate : manager.getDeviceList().values()) {
                if (findPrinterInterface(candidate) >= 0) {
                    device = candidate;
                    break;
                }
            }

            // With no printer attached, onRefused is called at once and no receiver is registered.
            if (device == null) {
                onRefused.invoke("Aucune imprimante USB branchée (câble OTG).");
                return;
            }
        }

        // With permission already held, onGranted runs at once on the calling thread, without any
        // broadcast.
        if (manager.hasPermission(device)) {
            onGranted.invoke(device);
        } else {
            // Receives the permission result for this device and holds both callbacks.
            UsbPermissionReceiver permissionReceiver = new UsbPermissionReceiver(this, onGranted, device, onRefused);
            IntentFilter filter = new IntentFilter(this.usbPermissionAction);
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerUsbPermissionReceiver(this, permissionReceiver, filter);
            } else {
                this.registerReceiver(permissionReceiver, filter);
            }

            // PendingIntent mutable, à partir d'Android 12.
            int flags = sdk >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : NO_FLAGS;
            // setPackage limits the broadcast to this app's own receivers.
            Intent intent = (new Intent(this.usbPermissionAction)).setPackage(this.getPackageName());
            // Request code 0 with the same intent makes later requests reuse the same
            // PendingIntent.
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, flags);
            // The answer comes back as a broadcast with usbPermissionAction, which the receiver
            // registered above handles.
            manager.requestPermission(device, pending);
        }
    }
}
