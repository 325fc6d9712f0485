/*
 * Builds the shared data graph once, when the application process starts.
 */
package com.beltelor.ais

import android.app.Application
import com.beltelor.ais.data.AISGraph

class AISApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AISGraph.initialize(this)
    }
}
