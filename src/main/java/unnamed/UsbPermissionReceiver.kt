/*
 * Handles the single broadcast that answers a USB permission request for one device. A grant hands
 * the device to onGranted; anything else hands a refusal message to onRefused.
 */
package unnamed

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/** Réponse de l'utilisateur à la demande d'accès à l'imprimante USB. */
class UsbPermissionReceiver(
    private val activity: Activity,
    private val onGranted: ResultCallback,
    private val device: UsbDevice,
    private val onRefused: ResultCallback,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The receiver unregisters itself before answering, so the activity never keeps it after
        // the reply.
        activity.unregisterReceiver(this)
        // If the grant extra is missing, the reply counts as a refusal.
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            onGranted.invoke(device)
        } else {
            onRefused.invoke("Accès à l'imprimante USB refusé : autorisez Comptoir Démo à l'utiliser.")
        }
    }
}
