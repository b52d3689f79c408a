/*
 * Listens to bond-state broadcasts for a single device address and counts the shared latch down
 * when that device ends up bonded or unbonded. Whoever awaits the latch is released by the first
 * such broadcast.
 */
package unnamed

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.concurrent.CountDownLatch

/** Libère l'attente du jumelage quand cet appareil est jumelé, ou ne l'est plus. */
class BondReceiver(private val address: String, private val latch: CountDownLatch) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
        if (device.address != address) return
        // A broadcast without a bond state reads as BluetoothDevice.ERROR, which matches neither
        // case below, so the latch is left alone.
        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
        if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
            latch.countDown()
        }
    }
}
