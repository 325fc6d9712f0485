// Stand-in for the AIS server and the update download site, for tests and the local start command:
// its in-memory records (readable by tests) and small helpers. Records are sent with Gson's
// UPPER_CAMEL_CASE naming (field galleryTitle -> "GalleryTitle"); @Transient fields are never sent.
package com.beltelor.ais.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Instant
import javax.imageio.ImageIO

class User(val id: String, val email: String, val password: String?, val displayName: String, val countryCode: String, @Volatile var points: Int, val inviteCode: String, val invitedBy: String?)

/** A job, with the request body and headers (case-insensitive, e.g. X-AIS-Nonce) it was created with. */
class Job(
    val id: String, @Transient val seq: Long, @Transient val userId: String?, val jobType: String,
    @Transient val body: JsonObject, @Transient val headers: Map<String, String>, val referenceAssetIds: List<String>,
    val pointCost: Int, val galleryTitle: String, val galleryDescription: String, val userRequirement: String,
    val styleTemplateId: String?, val displayModelKey: String?, val aspectRatio: String?, val resolution: String?,
    val recommendToGallery: Boolean, val createTime: String = now(),
) {
    @Volatile var status = "queued"
    @Volatile var progress = 0
    @Volatile var resultAssetId: String? = null
    @Volatile var resultUrl: String? = null
    @Volatile var outputJson: String? = null
}

/** An uploaded or made file; fields are the multipart form fields (assetType, referenceRole, preserveMode, displayName, userNote). */
class Asset(val id: String, val ownerId: String?, val fields: Map<String, String>, val fileName: String, val mimeType: String, val bytes: ByteArray)

class Tx(val id: String, @Transient val seq: Long, @Transient val userId: String, val changePoints: Int, val balance: Int, val remark: String, val jobId: String?, val status: String = "completed", val createTime: String = now())

class Memory(
    val id: String, @Transient val seq: Long, @Transient val userId: String, var content: String, var scope: String, var category: String,
    var status: String, val weight: Int, var rowVersion: String = "1", var updatedAt: String = now(),
)

class Project(
    val id: String, @Transient val seq: Long, @Transient val userId: String, val name: String, val description: String,
    val referenceAssetIds: List<String>, val context: JsonElement?, val status: String = "active", val createTime: String = now(), val updateTime: String = createTime,
)

class Referral(val inviterId: String, val inviteeId: String, val inviteCode: String, val createTime: String = now())

data class Release(val versionName: String, val buildNumber: String, val releaseSequence: Long, val releaseNotesMarkdown: String?)

/** A refusal: answered as HTTP [status] with {"Success":false,"Status":status,"msg":message}. */
class StubFailure(val status: Int, override val message: String) : RuntimeException(message)

internal fun fail(status: Int, message: String): Nothing = throw StubFailure(status, message)

internal fun now(): String = Instant.now().toString()

private val random = SecureRandom()

internal fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

internal fun randomDigits(n: Int) = (1..n).joinToString("") { random.nextInt(10).toString() }

internal fun JsonObject.s(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.str(key: String) = s(key)?.trim().orEmpty()

internal fun JsonObject.bool(key: String) = s(key) == "true"

internal fun JsonObject.int(key: String) = s(key)?.toDoubleOrNull()?.toInt()

internal fun JsonObject.obj(key: String): JsonObject? = get(key)?.takeIf { it.isJsonObject }?.asJsonObject

internal fun JsonObject.objs(key: String): List<JsonObject> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()

internal fun JsonObject.strs(key: String): List<String> = get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonPrimitive }?.map { it.asString }.orEmpty()

/** A copy without the stub's own keys (those starting with `_`). */
internal fun JsonObject.public() = JsonObject().also { copy -> entrySet().filter { !it.key.startsWith("_") }.forEach { copy.add(it.key, it.value) } }

/** The app's comparison: numeric version parts first, then the build number. */
internal fun isNewer(version: String, build: String, thanVersion: String, thanBuild: String): Boolean {
    val a = version.split(".").map { it.toIntOrNull() ?: return false }
    val b = thanVersion.split(".").map { it.toIntOrNull() ?: return false }
    for (i in 0 until maxOf(a.size, b.size)) if (a.getOrElse(i) { 0 } != b.getOrElse(i) { 0 }) return a.getOrElse(i) { 0 } > b.getOrElse(i) { 0 }
    return (build.toLongOrNull() ?: return false) > (thanBuild.toLongOrNull() ?: 0)
}

/** A rewrite derived from the prompt: tidied, with the quality cues it still lacks appended. */
internal fun rewritePrompt(prompt: String): String {
    val base = prompt.replace(Regex("\\s+"), " ").trim().trimEnd('。', '.', '，', ',')
    return (listOf(base) + listOf("主体清晰", "细节丰富", "柔和自然光", "构图均衡", "高清画质").filter { it !in base }).joinToString("，") + "。"
}

/** Width and height for a ratio such as "16:9" whose longer side is [long] pixels. */
internal fun size(ratio: String?, long: Int): Pair<Int, Int> {
    val (w, h) = ratio?.split(":")?.mapNotNull { it.toIntOrNull() }?.takeIf { it.size == 2 && it.all { v -> v > 0 } } ?: listOf(1, 1)
    return if (w >= h) long to long * h / w else long * w / h to long
}

/** A PNG: [source] drawn to fill it when it decodes, else a plain [rgb] square; with a light band. */
internal fun png(width: Int, height: Int, rgb: Int, source: ByteArray? = null): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.color = Color(rgb)
    g.fillRect(0, 0, width, height)
    source?.let { runCatching { ImageIO.read(it.inputStream()) }.getOrNull() }?.let { g.drawImage(it, 0, 0, width, height, null) }
    g.color = Color(255, 255, 255, 90)
    g.fillRect(0, height * 3 / 4, width, maxOf(1, height / 10))
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
}

internal fun color(hex: String?, seed: String) = hex?.removePrefix("#")?.toIntOrNull(16) ?: ((seed.hashCode() and 0xFFFFFF) or 0x303030)

internal class Part(val name: String, val fileName: String?, val type: String?, val bytes: ByteArray)

/** The parts of a multipart/form-data body. */
internal fun multipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = contentType?.substringAfter("boundary=", "")?.substringBefore(";")?.trim('"', ' ')?.takeIf { it.isNotEmpty() } ?: fail(400, "上传格式不正确")
    return String(body, Charsets.ISO_8859_1).split("--$boundary").drop(1).mapNotNull { raw ->
        val split = raw.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val head = raw.substring(0, split).lines()
        val disposition = head.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
        fun param(p: String) = Regex("(?<![a-z])$p=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)?.let { String(it.toByteArray(Charsets.ISO_8859_1)) }
        val type = head.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(":")?.trim()
        Part(param("name") ?: return@mapNotNull null, param("filename"), type, raw.substring(split + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
    }
}
