/*
 * Open base class for activities; it adds nothing to the platform Activity.
 */
package unnamed

import android.app.Activity

open class BaseActivity : Activity()
