/*
 * Keeps a MainActivity's discovery state in step with system broadcasts. Each found device is
 * stored in the activity's foundDevices map under its address, so a device found twice keeps only
 * its latest entry. The started and finished broadcasts switch the activity's discovering flag.
 */
package unnamed

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.norsario.caisse.MainActivity

/** Note les appareils trouvés par la recherche Bluetooth et suit son état. */
class DiscoveryReceiver(
    @Suppress("UNUSED_PARAMETER") kind: Int,
    private val activity: MainActivity,
) : BroadcastReceiver() {
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            BluetoothDevice.ACTION_FOUND -> {
                // A found broadcast that carries no device is ignored.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                val found = activity.foundDevices
                // The write holds the map's own monitor, so any reader that locks the same map
                // sees whole entries.
                synchronized(found) {
                    found[device.address] = MainActivity.deviceInfo(device, true)
                }
            }
            BluetoothAdapter.ACTION_DISCOVERY_STARTED -> activity.discovering = true
            BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> activity.discovering = false
        }
    }
}
