/*
 * Holds process-wide singletons that initialize wires together. The session store and repository
 * share one ApiClient. Every property is lateinit, so reading one before initialize throws.
 */
package com.beltelor.ais.data

import android.content.Context

object AISGraph {
    lateinit var api: ApiClient
        private set
    lateinit var session: SessionStore
        private set
    lateinit var repository: AISRepository
        private set
    lateinit var updates: AppUpdateStore
        private set

    fun initialize(context: Context) {
        api = ApiClient()
        session = SessionStore(api, SecureCredentialStore(context))
        repository = AISRepository(api)
        updates = AppUpdateStore(context.applicationContext, api)
        // Restore runs last, after all four properties are assigned.
        session.restore()
    }
}
