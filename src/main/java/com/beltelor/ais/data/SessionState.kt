package com.beltelor.ais.data

/**
 * A fresh state is still restoring: the splash stays until SessionStore.restore has read the
 * stored session.
 */
data class SessionState(
    val session: AuthSession? = null,
    val isWorking: Boolean = false,
    val message: String? = null,
    val isRestoring: Boolean = true,
) {
    val user: AuthUser?
        get() = session?.user

    val isAuthenticated: Boolean
        get() = session != null
}
