/*
 * Hosts the Compose UI with the app root wrapped in LockGate.
 */
package dev.jocelyn.oneline

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import dev.jocelyn.oneline.core.CurrentDay
import dev.jocelyn.oneline.slices.lock.LockGate
import dev.jocelyn.oneline.ui.OneLineAppRoot

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { LockGate { OneLineAppRoot() } }
    }

    override fun onResume() {
        super.onResume()
        // A day that ended while the activity was in the background is picked up here on return.
        CurrentDay.refresh()
    }
}
