package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter

/** Enregistrement des récepteurs à partir d'Android 13, qui exige d'indiquer s'ils sont exportés. */
object ReceiverCompat {
    @JvmStatic
    fun registerDiscoveryReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }

    @JvmStatic
    fun registerBondReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }

    /** La réponse vient du PendingIntent de l'application : le récepteur reste privé. */
    @JvmStatic
    fun registerUsbPermissionReceiver(context: Context, receiver: BroadcastReceiver, filter: IntentFilter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    }
}
