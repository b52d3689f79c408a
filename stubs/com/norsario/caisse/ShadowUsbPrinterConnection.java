/*
 * Stand-in for a USB receipt printer, for the tests and the example run: a Robolectric shadow of
 * UsbDeviceConnection that keeps every byte sent by bulkTransfer, so that a test can read what the
 * printer received. The rest of the connection is Robolectric's own ShadowUsbDeviceConnection.
 */
package com.norsario.caisse;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection extends ShadowUsbDeviceConnection {

    /** Ce que l'imprimante a reçu, toutes connexions confondues. */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        received.write(buffer, 0, length);
        return length;
    }
}
