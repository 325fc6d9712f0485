/*
 * Keeps the signed-in session as an observable state flow and runs the sign-in, registration,
 * code-request and account-deletion calls against the API. Each of these network actions goes
 * through runOperation, which sets a busy flag, turns failures into a message and clears the flag
 * afterwards. A successful authentication saves the session to the credential store before
 * publishing it, and restore reads it back from there. Requests that need a session take the
 * access token from the current state.
 */
package com.beltelor.ais.data

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionStore(
    private val api: ApiClient,
    private val credentials: SecureCredentialStore
) {
    /**
     * Only this class writes the state; observers see the read-only view exposed as state.
     */
    private val mutableState = MutableStateFlow(SessionState())
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    fun restore() {
        // Replaces the whole state, so any pending message or busy flag is dropped and the session
        // is whatever the credential store holds, possibly null.
        mutableState.value = SessionState(isRestoring = false, session = credentials.load())
    }

    suspend fun pingActivity() {
        // Without a session this returns silently. Failures are swallowed by runCatching and the
        // busy flag is never touched, so a ping never shows an error or blocks other operations.
        val token = state.value.session?.accessToken ?: return
        runCatching { api.get("/api/ais/session/ping", accessToken = token) }
    }

    suspend fun signIn(email: String, password: String): Boolean =
        authenticate("/api/ais/auth/email/password-login", mapOf("email" to email, "password" to password))

    suspend fun signInWithCode(email: String, code: String): Boolean =
        authenticate("/api/ais/auth/email/login", mapOf("email" to email, "code" to code))

    suspend fun register(email: String, code: String, nickname: String, mobile: String, inviteCode: String): Boolean {
        val body = buildMap {
            put("email", email)
            put("code", code)
            put("nickname", nickname)
            // The country is always sent as "CN". Blank mobile or invite values are left out of
            // the body rather than sent empty.
            put("country", "CN")
            if (mobile.isNotBlank()) put("mobile", mobile)
            if (inviteCode.isNotBlank()) put("inviteCode", inviteCode)
        }
        return authenticate("/api/ais/auth/email/register", body)
    }

    suspend fun sendCode(email: String, purpose: String): Boolean =
        runOperation {
            api.post("/api/ais/auth/email/code", mapOf("email" to email, "purpose" to purpose))
            true
        }

    suspend fun deleteAccount(): Boolean {
        val token = state.value.session?.accessToken ?: return false
        return runOperation {
            api.post("/api/ais/account/deletion/confirm", mapOf("confirmation" to "DELETE"), accessToken = token)
            // signOut replaces the whole state, so the result depends on SessionState's defaults.
            // The finally block in runOperation still clears isWorking if it is set.
            signOut()
            true
        }
    }

    fun signOut() {
        credentials.clear()
        mutableState.value = SessionState(isRestoring = false)
    }

    fun dismissError() {
        // Clears only the message and leaves the session and busy flag unchanged.
        mutableState.value = mutableState.value.copy(message = null)
    }

    private suspend fun authenticate(path: String, body: Map<String, String>): Boolean =
        runOperation {
            val response = api.post(path, body).asJsonObject
            // Keys are tried in both capitalized and camel-case spellings. A missing user, token
            // or user id throws via error, which runOperation turns into a failed result showing
            // that message.
            val user = response.first("User", "user")?.asJsonObject
                ?: error("服务响应缺少用户信息")
            val token = response.first("Token", "token")?.asJsonObject
                ?: error("服务响应缺少登录凭证")
            val authUser = AuthUser(
                id = user.firstString("Id", "id") ?: error("服务响应缺少用户 ID"),
                email = user.firstString("Email", "email"),
                displayName = user.firstString("DisplayName", "displayName", "RealName"),
                countryCode = user.firstString("CountryCode", "countryCode")
            )
            val session = AuthSession(
                user = authUser,
                accessToken = token.firstString("token", "Token") ?: error("服务响应缺少访问凭证"),
                refreshToken = token.firstString("refreshToken", "RefreshToken", "refresh_token")
            )
            // Credentials are saved before the state is published, so the stored session matches
            // what observers see.
            credentials.save(session)
            mutableState.value = SessionState(isRestoring = false, session = session)
            true
        }

    private suspend fun runOperation(block: suspend () -> Boolean): Boolean {
        // Rejects a second operation while one is running. The caller gets false and no message is
        // set.
        if (mutableState.value.isWorking) return false
        mutableState.value = mutableState.value.copy(isWorking = true, message = null)
        return try {
            block()
        } catch (error: Exception) {
            // For example, an UnknownHostException shows the fixed network text, while an
            // ApiException shows its own message.
            val message = when (error) {
                is ApiException -> error.message
                is SocketException,
                is SocketTimeoutException,
                is UnknownHostException -> "网络连接中断，请检查网络后重试。"
                else -> error.message ?: "操作失败，请稍后重试。"
            }
            mutableState.value = mutableState.value.copy(isWorking = false, message = message)
            false
        } finally {
            // On success the block leaves isWorking true, so it is cleared here. After a failure
            // the catch branch has already cleared it.
            if (mutableState.value.isWorking) {
                mutableState.value = mutableState.value.copy(isWorking = false)
            }
        }
    }
}
