/*
 * Sends JSON requests to a gateway through OkHttp and unwraps the envelope that replies come in.
 * The verb methods serialise bodies with Gson and pass them to request, which builds the URL from
 * the active base URL, adds standard headers and runs on the IO dispatcher. executeRequest turns
 * HTTP errors and envelopes whose success flag is false into ApiException, and otherwise returns
 * the payload. activeBaseUrl is the only mutable state, and it changes only after a successful
 * password-login fallback. The JsonObject helpers read the first usable key among several
 * spellings.
 */
package com.beltelor.ais.data

import com.beltelor.ais.BuildConfig
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.io.IOException
import java.net.SocketException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class ApiClient {
    private val gson = Gson()
    /**
     * Every request reads this field, and a fallback on an IO thread may write it, so it is
     * volatile. The trailing slash is trimmed so that joining with "/" leaves exactly one slash.
     */
    @Volatile
    private var activeBaseUrl = GLOBAL_BASE_URL.trimEnd('/')
    /**
     * One shared client serves every call, with 20 s to connect and 60 s each for reading and
     * writing.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    val baseUrl: String
        get() = activeBaseUrl

    /**
     * Query pairs are encoded by addQueryParameter, and GET never sends a body.
     */
    suspend fun get(path: String, query: Map<String, String> = emptyMap(), accessToken: String? = null): JsonElement =
        request("GET", path, query, null, accessToken)

    /**
     * gson.toJson turns a null body into the JSON text null. Extra headers are applied after the
     * defaults, so a header with the same name replaces the default one.
     */
    suspend fun post(
        path: String,
        body: Any?,
        accessToken: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): JsonElement =
        request("POST", path, emptyMap(), gson.toJson(body), accessToken, headers)

    suspend fun put(path: String, body: Any?, accessToken: String? = null): JsonElement =
        request("PUT", path, emptyMap(), gson.toJson(body), accessToken)

    /**
     * With no body, DELETE still sends EMPTY_BODY, because request substitutes it for every method
     * except GET.
     */
    suspend fun delete(path: String, body: Any? = null, accessToken: String? = null): JsonElement =
        request(
            "DELETE",
            path,
            emptyMap(),
            body?.let { gson.toJson(it) },
            accessToken,
        )

    /**
     * This upload skips request, so it gets no gateway fallback and no Accept-Language or version
     * headers. On failure the error code is always the HTTP status.
     */
    suspend fun uploadAsset(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        fields: Map<String, String>,
        accessToken: String?,
    ): JsonElement = withContext(Dispatchers.IO) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            // The file part is added after the plain fields, under the part name "file".
            addFormDataPart("file", fileName, bytes.toRequestBody(mimeType.toMediaType()))
        }.build()

        val request = Request.Builder()
            .url("${baseUrl}/api/ais/assets")
            .header("Accept", "application/json")
            .header("Authorization", "Bearer $accessToken")
            .header("X-Client-Platform", "android")
            .post(body)
            .build()

        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val element = runCatching { gson.fromJson(text, JsonElement::class.java) }.getOrNull()
            val envelope = element?.asObjectOrNull()
            // A success flag that is missing or unreadable counts as success here.
            val success = envelope?.firstBoolean("Success", "success") ?: true
            if (!response.isSuccessful || !success) {
                throw ApiException(
                    response.code,
                    envelope?.firstString("Msg", "msg") ?: "素材上传失败",
                )
            }
            // Returns the Response payload, or else the whole parsed body, and throws IOException
            // only when the body was empty or was not JSON.
            envelope?.first("Response", "response") ?: element ?: throw IOException("")
        }
    }

    private suspend fun request(
        method: String,
        path: String,
        query: Map<String, String>,
        jsonBody: String?,
        accessToken: String?,
        headers: Map<String, String> = emptyMap(),
    ): JsonElement = withContext(Dispatchers.IO) {
        // The base is captured once, so the fallback choice uses the base this call actually used,
        // even if another call switches activeBaseUrl in the meantime.
        val requestBaseUrl = baseUrl
        // For example, base ".../service" with path "/api/x" gives ".../service/api/x", because
        // leading slashes on the path are dropped.
        val httpUrl = "$requestBaseUrl/${path.trimStart('/')}"
            .toHttpUrl()
            .newBuilder()
            .apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }
            .build()
        val body = jsonBody?.toRequestBody(JSON_MEDIA_TYPE)
        // OkHttp rejects a body on GET and requires one for POST and PUT, which is why EMPTY_BODY
        // fills in when there is no JSON.
        val request = Request.Builder()
            .url(httpUrl)
            .header("Accept", "application/json")
            .header("Accept-Language", Locale.getDefault().toLanguageTag())
            .header("X-Client-Platform", "android")
            .header("X-Client-Version", BuildConfig.VERSION_NAME)
            .apply {
                // A null or blank token sends no Authorization header at all.
                if (!accessToken.isNullOrBlank()) header("Authorization", "Bearer $accessToken")
                headers.forEach { (name, value) -> header(name, value) }
            }
            .method(method, if (method == "GET") null else body ?: EMPTY_BODY)
            .build()

        return@withContext try {
            executeRequest(request)
        } catch (error: SocketException) {
            // A failed password login is retried once against the other gateway, which then stays active.
            val fallbackBaseUrl = when (requestBaseUrl) {
                // Only a SocketException leads here, and timeouts are not SocketExceptions. Any
                // base other than the global one, including the CN one, falls back to global.
                GLOBAL_BASE_URL -> CN_BASE_URL
                else -> GLOBAL_BASE_URL
            }
            // The path must match exactly, leading slash included.
            if (
                method == "POST" &&
                path == "/api/ais/auth/email/password-login"
            ) {
                val fallbackRequest = request.newBuilder()
                    .url("$fallbackBaseUrl/${path.trimStart('/')}")
                    .build()
                // The base switches only after the fallback succeeds. If the fallback throws,
                // activeBaseUrl stays unchanged.
                executeRequest(fallbackRequest).also {
                    activeBaseUrl = fallbackBaseUrl
                }
            } else {
                throw error
            }
        }
    }

    /**
     * Reads the whole body as text and parses it leniently. Invalid JSON becomes null instead of
     * an exception, so the status code decides what happens next.
     */
    private fun executeRequest(request: Request): JsonElement {
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val element = runCatching {
                gson.fromJson(text, JsonElement::class.java)
            }.getOrNull()

            // For a non-2xx reply, a body that is not a JSON object makes the status code itself
            // the message.
            if (!response.isSuccessful) {
                val envelope = element?.asObjectOrNull()
                    ?: throw ApiException(
                        response.code,
                        response.code.toString(),
                    )

                val message = envelope.firstString("msg", "Msg", "message", "Message")
                    ?: response.code.toString()

                throw ApiException(response.code, message)
            }

            val envelope = element?.asObjectOrNull()
            // Whether a success key is present decides which path runs, so an object with no
            // success key is returned whole below.
            if (envelope != null && envelope.hasAny("Success", "success")) {
                val success = envelope.firstBoolean("Success", "success") ?: true
                if (!success) {
                    // The envelope's Status, when it can be read, takes the place of the HTTP
                    // code, and the message may be empty.
                    throw ApiException(
                        envelope.firstInt("Status", "status") ?: response.code,
                        envelope.firstString("Msg", "msg", "Message", "message").orEmpty(),
                    )
                }

                // A Response that is present but JSON null (e.g. after a delete) is a success.
                return envelope.first("Response", "response")
                    ?: JsonNull.INSTANCE.takeIf { envelope.hasAny("Response", "response") }
                    ?: throw IOException("")
            }

            return element ?: throw IOException("")
        }
    }

    private companion object {
        // A system property of the same name points a gateway elsewhere, e.g. at a local test server.
        val GLOBAL_BASE_URL get() = System.getProperty("GLOBAL_BASE_URL", "https://api.global-gateway.example")
        val CN_BASE_URL get() = System.getProperty("CN_BASE_URL", "https://gateway.regional-gateway.example/service")
        /**
         * Sets the content type, with charset, for every JSON request body.
         */
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val EMPTY_BODY = ByteArray(0).toRequestBody()
    }
}

/**
 * Arrays, primitives and JSON null all yield null.
 */
internal fun JsonElement.asObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

// Returns the value of the first key that is present and not JSON null.
internal fun JsonObject.first(vararg keys: String): JsonElement? =
    keys.firstNotNullOfOrNull { key -> get(key)?.takeIf { !it.isJsonNull } }

/**
 * Checks only that a key is present, so a key holding JSON null still counts.
 */
internal fun JsonObject.hasAny(vararg keys: String): Boolean = keys.any(::has)

/**
 * Blank strings and values that cannot be read as a string both count as absent.
 */
internal fun JsonObject.firstString(vararg keys: String): String? =
    first(*keys)?.let { runCatching { it.asString }.getOrNull()?.takeIf(String::isNotBlank) }

/**
 * A string primitive such as "12" reads as 12, while "abc" throws inside runCatching and yields
 * null.
 */
internal fun JsonObject.firstInt(vararg keys: String): Int? =
    first(*keys)?.let { runCatching { it.asInt }.getOrNull() }

internal fun JsonObject.firstBoolean(vararg keys: String): Boolean? =
    first(*keys)?.let { runCatching { it.asBoolean }.getOrNull() }

internal fun JsonObject.firstArray(vararg keys: String): JsonArray? =
    first(*keys)?.takeIf(JsonElement::isJsonArray)?.asJsonArray

/**
 * Elements that cannot be read as strings are dropped, and a missing array gives an empty list.
 */
internal fun JsonObject.stringList(vararg keys: String): List<String> =
    firstArray(*keys)?.mapNotNull { runCatching { it.asString }.getOrNull() }.orEmpty()

// AISRepository calls the helpers above in plain form, with the object as the first argument.
@JvmName("asObjectOrNullOf")
internal fun asObjectOrNull(element: JsonElement): JsonObject? = element.asObjectOrNull()
/**
 * These names are needed because each plain function would otherwise compile to the same static
 * JVM signature as its extension twin.
 */
@JvmName("firstStringOf")
internal fun firstString(json: JsonObject, vararg keys: String): String? = json.firstString(*keys)
@JvmName("firstIntOf")
internal fun firstInt(json: JsonObject, vararg keys: String): Int? = json.firstInt(*keys)
@JvmName("firstBooleanOf")
internal fun firstBoolean(json: JsonObject, vararg keys: String): Boolean? = json.firstBoolean(*keys)
@JvmName("firstArrayOf")
internal fun firstArray(json: JsonObject, vararg keys: String): JsonArray? = json.firstArray(*keys)
@JvmName("stringListOf")
internal fun stringList(json: JsonObject, vararg keys: String): List<String> = json.stringList(*keys)
