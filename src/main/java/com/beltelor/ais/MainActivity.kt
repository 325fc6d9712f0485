/*
 * Hosts the Compose UI and passes the launching intent's data URI into AISApp. While the activity
 * is resumed, it also pings the session store on a repeating timer. The first ping runs at once on
 * each resume, and the loop stops whenever the activity pauses.
 */
package com.beltelor.ais

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.ui.AISApp
import com.beltelor.ais.ui.theme.AISTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { AISTheme { AISApp(intent?.data) } }
        // repeatOnLifecycle cancels the inner block when the activity leaves RESUMED and starts it
        // again on return, so the loop never runs in the background.
        lifecycleScope.launch {
            // Report session activity every five minutes while the activity is resumed
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (isActive) {
                    AISGraph.session.pingActivity()
                    delay(300_000)
                }
            }
        }
    }
}
