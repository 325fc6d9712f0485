// Stand-in for the AIS server (/api/ais/..., /api/AppRelease/Check over http) and the update download
// site (/app.apk, https only), for tests and the local start command. Listens on 127.0.0.1 only; state is
// in memory, seeded from stubs/seed.json; JDK com.sun.net.httpserver and Gson only. Answers are envelopes
// {"Success":true,"Status":200,"Msg":"","Response":...}; refusals an HTTP error status with {"Success":false,"Status":code,"msg":...}.
package com.beltelor.ais.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.roundToInt

class StubServer(seedFile: File = File("stubs/seed.json")) {
    private val gson = GsonBuilder().disableHtmlEscaping().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val pricing = seed.obj("pricing") ?: JsonObject()
    private val attributes = seed.obj("PromptAttributes") ?: JsonObject()
    private val models = seed.objs("GenerationModels")
    private val templates = seed.objs("StyleTemplates")
    private val levels = seed.objs("levels").sortedBy { it.int("spent") ?: 0 }
    private val ids = AtomicLong()
    private fun next() = ids.incrementAndGet()

    // In-memory state for assertions; map keys are ids unless said otherwise.
    val users: MutableMap<String, User> = ConcurrentHashMap()
    /** Access token -> user id. */
    val tokens: MutableMap<String, String> = ConcurrentHashMap()
    val jobs: MutableMap<String, Job> = ConcurrentHashMap()
    val assets: MutableMap<String, Asset> = ConcurrentHashMap()
    val transactions: MutableList<Tx> = CopyOnWriteArrayList()
    val memories: MutableMap<String, Memory> = ConcurrentHashMap()
    val projects: MutableMap<String, Project> = ConcurrentHashMap()
    val referrals: MutableList<Referral> = CopyOnWriteArrayList()
    /** Access token -> session pings made with it. */
    val pings: MutableMap<String, Int> = ConcurrentHashMap()
    /** Issued nonce -> user id; [usedNonces] holds those a job creation has spent. */
    val nonces: MutableMap<String, String> = ConcurrentHashMap()
    val usedNonces: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** The pricing snapshot version that quotes give and job creation must send back. */
    @Volatile var pricingVersion: String = pricing.s("version") ?: "v1"
    @Volatile var release: Release = seed.obj("release")!!.let { Release(it.str("versionName"), it.str("buildNumber"), it.str("releaseSequence").toLong(), it.s("notes")) }
        private set

    private val lastCodes = ConcurrentHashMap<String, String>()
    private val openCodes = ConcurrentHashMap<String, String>()
    private var http: HttpServer? = null
    private var https: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** "http://127.0.0.1:<port>"; throws before start(). */
    val baseUrl: String get() = "http://127.0.0.1:${(http ?: error("stub server not started")).address.port}"

    /** "https://127.0.0.1:<httpsPort>/app.apk"; throws IllegalStateException when HTTPS is off (no key store). */
    val apkUrl: String get() = "https://127.0.0.1:${(https ?: error("HTTPS is off: no key store at ${tlsFile()}")).address.port}/app.apk"
    val httpsEnabled: Boolean get() = https != null

    init {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        seed.objs("users").forEach { u ->
            val user = User(u.str("id"), u.str("email").lowercase(), u.s("password"), u.str("displayName"), "CN", 0, u.str("inviteCode"), null)
            users[user.id] = user
            charge(user, u.int("points") ?: 0, "期初余额")
        }
        seed.objs("assets").forEach { a ->
            addAsset(a.str("id"), null, mapOf("assetType" to "cover"), png(a.int("width") ?: 256, a.int("height") ?: 256, color(a.s("color"), a.str("id"))))
        }
        seed.objs("gallery").forEach { g ->
            val job = Job(g.str("id"), next(), null, g.str("jobType"), g, emptyMap(), emptyList(), g.int("points") ?: 0, g.str("title"),
                g.str("description"), g.str("requirement"), g.s("templateId"), g.s("model"), g.s("ratio"), g.s("resolution"), true)
            jobs[job.id] = advance(advance(job))
        }
    }

    /** Starts http on [port] and, when the key store exists, https on [httpsPort] (0 = a free port). */
    fun start(port: Int = 0, httpsPort: Int = 0): StubServer = apply {
        check(http == null) { "stub server already started" }
        val executor = Executors.newCachedThreadPool { Thread(it, "ais-stub").apply { isDaemon = true } }.also { pool = it }
        http = HttpServer.create(InetSocketAddress(LOOPBACK, port), 0).apply { createContext("/") { handle(it) }; this.executor = executor; start() }
        val store = tlsFile()
        if (!store.isFile) return@apply println("[ais-stub] no key store at $store: HTTPS (the APK download) is off")
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        https = HttpsServer.create(InetSocketAddress(LOOPBACK, httpsPort), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { serveApk(it) }
            this.executor = executor
            start()
        }
    }

    fun stop() {
        http?.stop(0)
        https?.stop(0)
        pool?.shutdownNow()
        http = null
        https = null
    }

    /** The last code made for this e-mail and purpose, used or not (it stands in for the mail). */
    fun codeFor(email: String, purpose: String): String? = lastCodes["${email.trim().lowercase()}|$purpose"]

    /** Makes this the release that /api/AppRelease/Check compares with. */
    fun publishRelease(versionName: String, buildNumber: String, releaseSequence: Long, notes: String?) {
        release = Release(versionName, buildNumber, releaseSequence, notes)
    }

    fun user(email: String): User? = users.values.firstOrNull { it.email == email.trim().lowercase() }

    private fun tlsFile() = File(System.getProperty("ais.stub.tls", "target/stub-release/tls.p12"))

    private class Route(val method: String, val regex: Regex, val handler: Call.() -> Any)

    private class Raw(val type: String, val bytes: ByteArray)

    private inner class Call(val exchange: HttpExchange, val path: List<String>) {
        val raw: ByteArray = exchange.requestBody.readBytes()
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }
            .associate { (it.split("=", limit = 2) + "").map { s -> URLDecoder.decode(s, Charsets.UTF_8) }.let { (k, v) -> k to v } }
        val body: JsonObject by lazy {
            if (raw.isEmpty()) JsonObject()
            else runCatching { JsonParser.parseString(String(raw, Charsets.UTF_8)).asJsonObject }.getOrElse { fail(400, "请求体不是有效的 JSON") }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

        fun q(key: String) = query[key]?.trim().orEmpty()

        fun me(): User = optionalUser() ?: fail(401, "请先登录")

        /** No token gives null; an unknown one is refused all the same. */
        fun optionalUser(): User? = token?.let { tokens[it]?.let(users::get) ?: fail(401, "登录已失效，请重新登录") }

        fun <T : Any> page(all: List<T>, map: (T) -> Any = { it }): Map<String, Any> {
            val page = (q("page").toIntOrNull() ?: 1).coerceAtLeast(1)
            val size = (q("size").toIntOrNull() ?: 20).coerceIn(1, 100)
            return mapOf("Data" to all.drop((page - 1) * size).take(size).map(map), "DataCount" to all.size)
        }
    }

    private fun handle(exchange: HttpExchange) = try {
        val path = exchange.requestURI.path
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes = try {
            val route = routes.firstOrNull { it.method == exchange.requestMethod && it.regex.matches(path) } ?: fail(404, "接口不存在：${exchange.requestMethod} $path")
            val result = synchronized(this) { route.handler(Call(exchange, route.regex.matchEntire(path)!!.groupValues.drop(1))) }
            if (result is Raw) result.bytes.also { type = result.type }
            else gson.toJson(mapOf("Success" to true, "Status" to 200, "Msg" to "", "Response" to result)).toByteArray()
        } catch (e: Exception) {
            val failure = e as? StubFailure ?: StubFailure(500, "服务内部错误：$e").also { e.printStackTrace() }
            status = failure.status
            gson.toJson(mapOf("Success" to false, "Status" to status, "msg" to failure.message)).toByteArray()
        }
        exchange.responseHeaders["Content-Type"] = type
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    } finally {
        exchange.close()
    }

    private fun serveApk(exchange: HttpExchange) = try {
        val file = File(System.getProperty("ais.stub.apk", "target/stub-release/ais-update.apk"))
        if (exchange.requestURI.path != "/app.apk" || exchange.requestMethod != "GET" || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders["Content-Type"] = "application/vnd.android.package-archive"
            exchange.sendResponseHeaders(200, file.length())
            file.inputStream().use { it.copyTo(exchange.responseBody) }
        }
    } finally {
        exchange.close()
    }

    private fun r(method: String, path: String, handler: Call.() -> Any) =
        Route(method, Regex((if (path.startsWith("/")) path else "/api/ais/$path").replace("{}", "([^/]+)")), handler)

    private val routes: List<Route> = listOf(
        r("POST", "auth/email/code") {
            val email = email(body)
            val purpose = body.str("purpose").ifEmpty { fail(400, "缺少验证码用途") }
            if (purpose == "register" && user(email) != null) fail(409, "该邮箱已注册，请直接登录")
            if (purpose == "login" && user(email) == null) fail(404, "该邮箱尚未注册")
            val code = randomDigits(6).also { lastCodes["$email|$purpose"] = it; openCodes["$email|$purpose"] = it }
            println("[ais-stub] e-mail code for $email ($purpose): $code")
            true
        },
        r("POST", "auth/email/password-login") {
            val user = user(body.str("email"))
            if (user?.password == null || user.password != body.s("password")) fail(401, "邮箱或密码错误")
            session(user)
        },
        r("POST", "auth/email/login") {
            val email = email(body)
            val user = user(email) ?: fail(404, "该邮箱尚未注册")
            useCode(email, "login", body.str("code"))
            session(user)
        },
        r("POST", "auth/email/register") {
            val email = email(body)
            if (user(email) != null) fail(409, "该邮箱已注册，请直接登录")
            val nickname = body.str("nickname").ifEmpty { fail(400, "请填写昵称") }
            val invite = body.str("inviteCode")
            val inviter = if (invite.isEmpty()) null else users.values.firstOrNull { it.inviteCode.equals(invite, true) } ?: fail(400, "邀请码无效")
            useCode(email, "register", body.str("code"))
            var code: String
            do code = randomHex(4).uppercase() while (users.values.any { it.inviteCode == code })
            val user = User("u-${next()}", email, null, nickname, body.s("country") ?: "CN", 0, code, inviter?.id)
            users[user.id] = user
            charge(user, pricing.int("signupBonus") ?: 0, "注册赠送")
            if (inviter != null) {
                referrals += Referral(inviter.id, user.id, inviter.inviteCode)
                charge(inviter, pricing.int("inviteReward") ?: 0, "邀请奖励：$nickname")
            }
            session(user)
        },
        r("GET", "session/ping") { mapOf("UserId" to me().id, "Pings" to pings.merge(token!!, 1, Int::plus)!!) },
        r("POST", "account/deletion/confirm") {
            val user = me()
            if (body.str("confirmation") != "DELETE") fail(400, "请输入 DELETE 确认注销")
            users.remove(user.id)
            listOf(tokens, nonces).forEach { it.values.removeIf { id -> id == user.id } }
            jobs.values.removeIf { it.userId == user.id }
            assets.values.removeIf { it.ownerId == user.id }
            transactions.removeIf { it.userId == user.id }
            memories.values.removeIf { it.userId == user.id }
            projects.values.removeIf { it.userId == user.id }
            referrals.removeIf { it.inviterId == user.id || it.inviteeId == user.id }
            true
        },
        r("GET", "home-copies") { seed.obj("HomeCopies") ?: JsonObject() },
        r("GET", "prompt-attributes") {
            val media = q("mediaType").ifEmpty { "image" }
            mapOf(
                "MediaType" to media,
                "Groups" to attributes.objs("Groups").filter { (it.s("MediaType") ?: "image") == media },
                "ModelOutputSpecs" to if (media == "image") attributes.objs("ModelOutputSpecs") else emptyList(),
                "EffectiveMembershipLevel" to level(optionalUser()).str("code"),
                "Version" to pricingVersion,
            )
        },
        r("GET", "generation-models") {
            val capability = q("capability").ifEmpty { "image" }
            val templateId = q("templateId").also { if (it.isNotEmpty()) template(it) }
            models.filter { (it.s("_capability") ?: "image") == capability && it.strs("_templates").let { only -> only.isEmpty() || templateId in only } }.map { it.public() }
        },
        r("GET", "visual-presets") { mapOf("Directions" to seed.objs("VisualPresets")) },
        r("GET", "usage/duration-estimates") { mapOf("Estimates" to seed.objs("DurationEstimates")) },
        r("GET", "style-templates") {
            val keyword = q("keyword").lowercase()
            page(templates.filter { t -> listOf("NameZh", "NameEn", "DescriptionZh", "DescriptionEn").any { t.str(it).lowercase().contains(keyword) } }, ::templateJson)
        },
        r("GET", "style-templates/{}") { templateJson(template(path[0])) },
        r("GET", "billing/pricing-snapshot") {
            optionalUser()
            mapOf("Token" to "ps-${randomHex(8)}", "Version" to pricingVersion)
        },
        r("POST", "billing/quote") {
            optionalUser()
            when (body.str("generationType")) {
                "prompt_optimize" -> ((pricing.int("promptOptimizePoints") ?: 0) * count(body)).let { quoteJson(it to 0) }
                "image" -> quoteJson(price(body, null))
                else -> fail(400, "不支持的生成类型：${body.str("generationType")}")
            }
        },
        r("POST", "style-templates/{}/quote") {
            optionalUser()
            quoteJson(price(body, template(path[0])))
        },
        r("GET", "nonce") { "n-${randomHex(12)}".also { nonces[it] = me().id } },
        r("POST", "assets") {
            val user = me()
            val parts = multipart(exchange.requestHeaders.getFirst("Content-Type"), raw)
            val file = parts.firstOrNull { it.name == "file" && it.fileName != null } ?: fail(400, "缺少上传文件")
            if (file.bytes.isEmpty()) fail(400, "上传文件为空")
            val fields = parts.filter { it !== file }.associate { it.name to String(it.bytes) }
            val asset = addAsset("asset-${next()}", user.id, fields, file.bytes, file.fileName!!, file.type ?: "application/octet-stream")
            mapOf("Id" to asset.id, "Size" to asset.bytes.size, "Url" to contentPath(asset.id))
        },
        r("GET", "storage/assets/{}/content") { (assets[path[0]] ?: fail(404, "素材不存在")).let { Raw(it.mimeType, it.bytes) } },
        r("POST", "images/jobs") {
            val user = me()
            val nonce = exchange.requestHeaders.getFirst("X-AIS-Nonce").orEmpty()
            if (nonces[nonce] != user.id) fail(400, "缺少或无效的请求 nonce")
            if (!usedNonces.add(nonce)) fail(409, "请求已提交过（nonce 已使用）")
            if (body.str("pricingSnapshotVersion") != pricingVersion) fail(409, "价格规则已更新，请重新报价")
            val price = checked(body, price(body, null))
            val prompt = body.str("prompt")
            val refs = body.strs("referenceAssetIds").onEach { ownAsset(user, it) }
            if (prompt.isEmpty() && refs.isEmpty()) fail(400, "请输入提示词或上传参考图")
            val description = listOf("aspectRatio", "resolution", "selectedDisplayModelKey").joinToString(" · ") { body.str(it) }
            val job = newJob(user, "image_generate", price, refs, prompt.take(20).ifEmpty { "参考图创作" }, description, prompt, null)
            mapOf("Id" to job.id)
        },
        r("POST", "style-templates/{}/generate") {
            val user = me()
            val template = template(path[0])
            if (body.str("pricingRulesVersion") != pricingVersion) fail(409, "价格规则已更新，请重新报价")
            val slots = body.obj("clientSnapshot")?.objs("imageSlots").orEmpty().filter { it.str("assetId").isNotEmpty() }.associate { it.str("slotKey") to it.str("assetId") }
            template.objs("ImageSlots").firstOrNull { it.bool("Required") && it.str("SlotKey") !in slots }?.let { fail(400, "请上传${it.str("NameZh")}") }
            val texts = body.obj("textValues") ?: JsonObject()
            fields(template).firstOrNull { it.s("IsRequired") != "false" && texts.str(it.str("FieldKey")).isEmpty() }?.let { fail(400, "请填写${it.str("NameZh")}") }
            val refs = body.strs("referenceAssetIds").ifEmpty { slots.values.toList() }.onEach { ownAsset(user, it) }
            val price = checked(body, price(body, template))
            val requirement = fields(template).map { texts.str(it.str("FieldKey")) }.filter { it.isNotEmpty() }.joinToString(" / ")
            val job = newJob(user, "style_template_generate", price, refs, template.str("NameZh"), template.str("DescriptionZh"), requirement, template.str("Id"))
            mapOf("JobId" to job.id)
        },
        r("POST", "prompts/optimize") {
            val prompt = body.str("prompt").ifEmpty { fail(400, "请输入要优化的提示词") }
            val job = newJob(me(), "prompt_optimize", pricing.int("promptOptimizePoints") ?: 0, emptyList(), "提示词优化", "", prompt, null)
            mapOf("JobId" to job.id)
        },
        r("GET", "jobs/gallery") {
            page(jobs.values.filter { isPublic(it) && it.jobType == q("jobType").ifEmpty { it.jobType } }.sortedByDescending { it.seq })
        },
        r("GET", "jobs/shared/{}") { jobs[path[0]]?.takeIf(::isPublic) ?: fail(404, "作品不存在或未公开") },
        r("GET", "jobs") {
            val user = me()
            val media = q("jobGroup") == "media"
            val mine = jobs.values.filter { it.userId == user.id && it.jobType == q("jobType").ifEmpty { it.jobType } && !(media && it.jobType == "prompt_optimize") }
            page(mine.sortedByDescending { it.seq }, ::advance)
        },
        r("GET", "jobs/{}") { advance(job(me(), path[0])) },
        r("POST", "jobs/delete") {
            val user = me()
            val ids = body.strs("ids").ifEmpty { fail(400, "请选择要删除的任务") }
            ids.forEach { job(user, it) }
            ids.forEach { jobs.remove(it) }
            ids.size
        },
        r("GET", "balance") {
            val user = me()
            mapOf(
                "balancePoints" to user.points, "subscriptionPoints" to 0, "frozenPoints" to 0, "availablePoints" to user.points,
                "effectiveMembershipBenefitName" to level(user).str("name"),
            )
        },
        r("GET", "billing/transactions") {
            val user = me()
            page(transactions.filter { it.userId == user.id }.sortedByDescending { it.seq })
        },
        r("GET", "account/membership-progress") {
            val user = me()
            val current = level(user)
            val next = levels.firstOrNull { (it.int("spent") ?: 0) > spent(user) }
            mapOf(
                "CurrentLevelCode" to current.str("code"), "CurrentLevelName" to current.str("name"), "CurrentDiscountPercent" to current.str("discount"),
                "NextLevelName" to next?.str("name"), "RemainingAmount" to next?.let { ((it.int("spent") ?: 0) - spent(user)).toString() },
            )
        },
        r("GET", "promotion/overview") { me().let { u -> mapOf("InviteCode" to u.inviteCode, "ReferralCount" to referrals.count { it.inviterId == u.id }) } },
        r("GET", "promotion/inviteqrcode") {
            val link = "https://app.example/register?inviteCode=${me().inviteCode}"
            mapOf("Content" to link, "DataUrl" to "data:image/png;base64," + Base64.getEncoder().encodeToString(png(120, 120, color(null, link))))
        },
        r("GET", "promotion/referrals") {
            val user = me()
            page(referrals.filter { it.inviterId == user.id }.reversed()) {
                mapOf("Id" to it.inviteeId, "UserName" to users[it.inviteeId]?.displayName.orEmpty(), "RecommendationStatus" to "registered", "CreateTime" to it.createTime)
            }
        },
        r("GET", "memories/my") {
            val user = me()
            val keyword = q("keyword").lowercase()
            page(memories.values.filter { it.userId == user.id && "${it.content} ${it.scope} ${it.category}".lowercase().contains(keyword) }.sortedByDescending { it.seq })
        },
        r("POST", "memories/my") {
            val user = me()
            val status = if (body.bool("confirm")) "confirmed" else body.str("status").takeIf { it in setOf("proposed", "confirmed", "disabled") } ?: "proposed"
            val n = next()
            val memory = Memory("mem-$n", n, user.id, memoryContent(body), body.str("scope").ifEmpty { "global" }, body.str("category").ifEmpty { "general" }, status, body.int("weight") ?: 1)
            memories[memory.id] = memory
            memory.id
        },
        r("PUT", "memories/my/{}") {
            val memory = memory(me(), path[0])
            val content = memoryContent(body)
            if (body.str("rowVersion") != memory.rowVersion) fail(409, "记忆已被修改，请刷新后重试")
            memory.content = content
            body.str("scope").takeIf(String::isNotEmpty)?.let { memory.scope = it }
            body.str("category").takeIf(String::isNotEmpty)?.let { memory.category = it }
            touch(memory)
        },
        r("PUT", "memories/my/{}/{}") {
            val memory = memory(me(), path[0])
            memory.status = when (path[1]) {
                "confirm", "enable" -> "confirmed"
                "disable" -> "disabled"
                else -> fail(404, "未知的记忆操作：${path[1]}")
            }
            touch(memory)
        },
        r("DELETE", "memories/my/{}") { memories.remove(memory(me(), path[0]).id)!! },
        r("GET", "agent/projects") {
            val user = me()
            page(projects.values.filter { it.userId == user.id }.sortedByDescending { it.seq })
        },
        r("POST", "agent/projects") {
            val user = me()
            val name = body.str("name").ifEmpty { fail(400, "请输入项目名称") }
            val n = next()
            val project = Project("proj-$n", n, user.id, name, body.str("description"), body.strs("referenceAssetIds").onEach { ownAsset(user, it) }, body.get("context"))
            projects[project.id] = project
            mapOf("Id" to project.id)
        },
        r("POST", "/api/AppRelease/Check") {
            val version = body.str("VersionName")
            val build = body.str("BuildNumber")
            if (version.isEmpty() || build.isEmpty()) fail(400, "缺少版本信息")
            val current = release
            mapOf("Status" to if (isNewer(current.versionName, current.buildNumber, version, build)) "UpdateAvailable" else "UpToDate", "CanRun" to true, "CurrentRelease" to current)
        },
    )

    private fun email(body: JsonObject) = body.str("email").lowercase().also { if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) fail(400, "邮箱格式不正确") }

    private fun useCode(email: String, purpose: String, code: String) {
        if (code.isEmpty() || openCodes["$email|$purpose"] != code) fail(400, "验证码错误或已过期")
        openCodes.remove("$email|$purpose")
    }

    private fun session(user: User) = mapOf(
        "User" to mapOf("Id" to user.id, "Email" to user.email, "DisplayName" to user.displayName, "CountryCode" to user.countryCode),
        "Token" to mapOf("Token" to randomHex(24).also { tokens[it] = user.id }, "RefreshToken" to randomHex(24)),
    )

    private fun charge(user: User, delta: Int, remark: String, jobId: String? = null) {
        if (delta == 0) return
        user.points += delta
        val n = next()
        transactions += Tx("tx-$n", n, user.id, delta, user.points, remark, jobId)
    }

    private fun spent(user: User) = -transactions.filter { it.userId == user.id && it.changePoints < 0 }.sumOf { it.changePoints }

    private fun level(user: User?) = levels.lastOrNull { (it.int("spent") ?: 0) <= (user?.let(::spent) ?: 0) } ?: JsonObject()

    private fun template(id: String) = templates.firstOrNull { it.str("Id") == id } ?: fail(404, "模板不存在：$id")

    private fun templateJson(t: JsonObject) =
        t.public().apply { addProperty("UsageCount", (t.int("UsageCount") ?: 0) + jobs.values.count { it.userId != null && it.styleTemplateId == t.str("Id") }) }

    private fun fields(template: JsonObject) = template.objs("TextFields").filter { it.s("Enabled") != "false" }

    private fun count(body: JsonObject) = (body.int("count") ?: 1).coerceIn(1, 4)

    /** Multiplier of an output spec; refuses an unknown or unavailable value, or (for a template) one it does not list. */
    private fun spec(type: String, value: String, allowed: List<String>?, label: String): Double {
        if (value.isEmpty()) fail(400, "请选择$label")
        val spec = attributes.objs("ModelOutputSpecs").firstOrNull { it.str("SpecType") == type && it.str("Value") == value } ?: fail(400, "不支持的$label：$value")
        if (spec.s("IsAvailable") == "false") fail(403, "$label $value 需要更高的会员等级")
        if (!allowed.isNullOrEmpty() && value !in allowed) fail(400, "该模板不支持$label：$value")
        return spec.str("Multiplier").toDoubleOrNull() ?: 1.0
    }

    /**
     * Image: imageBasePoints × ratio × resolution × model markup × each non-effect attribute's multiplier;
     * template: BasePointCost × ratio × resolution × model markup. Rounded, at least 1, times count;
     * promoMarkEnabled then takes promoMarkDiscount off, leaving at least 1 point. Gives (points, saved).
     */
    private fun price(body: JsonObject, template: JsonObject?): Pair<Int, Int> {
        var factor = spec("aspect_ratio", body.str("aspectRatio"), template?.strs("AspectRatios"), "画面比例") *
            spec("resolution", body.str("resolution"), template?.strs("Resolutions"), "分辨率")
        val key = body.str("selectedDisplayModelKey").ifEmpty { fail(400, "请选择生成模型") }
        val model = models.firstOrNull { it.str("DisplayModelKey") == key && it.s("_capability") == "image" } ?: fail(400, "模型不存在：$key")
        if (!model.bool("CanSelect")) fail(403, model.s("UpgradePromptZh") ?: "当前会员等级不可使用该模型")
        if (model.strs("_templates").let { it.isNotEmpty() && template?.str("Id") !in it }) fail(400, "该模型不适用于当前创作")
        factor *= model.str("ModelMarkupRate").toDoubleOrNull() ?: 1.0
        if (template == null) {
            body.str("orientation").takeIf(String::isNotEmpty)?.let { spec("orientation", it, null, "画面方向") }
            body.obj("selectedAttributes")?.entrySet()?.filter { it.key != "effect" }?.forEach { (type, value) ->
                val group = attributes.objs("Groups").firstOrNull { it.str("Type") == type } ?: fail(400, "未知的属性类型：$type")
                val ids = if (value.isJsonArray) value.asJsonArray.map { it.asString } else listOf(value.asString)
                ids.forEach { id ->
                    val item = group.objs("Items").firstOrNull { it.str("Id") == id } ?: fail(400, "未知的属性：$id")
                    if (item.s("IsAvailable") == "false") fail(403, "${item.str("NameZh")}需要更高的会员等级")
                    factor *= item.str("Multiplier").toDoubleOrNull() ?: 1.0
                }
            }
        }
        val base = template?.int("BasePointCost") ?: pricing.int("imageBasePoints") ?: 10
        val original = maxOf(1, (base * factor).roundToInt()) * count(body)
        val saved = if (body.bool("promoMarkEnabled")) minOf(pricing.int("promoMarkDiscount") ?: 0, original - 1) else 0
        return original - saved to saved
    }

    private fun quoteJson(p: Pair<Int, Int>) = mapOf("Points" to p.first, "OriginalPoints" to p.first + p.second, "SavedPoints" to p.second)

    /** The server's figure decides; a localCalculatedPoints that differs from it is refused (409). */
    private fun checked(body: JsonObject, price: Pair<Int, Int>) =
        price.first.also { p -> body.int("localCalculatedPoints")?.let { if (it != p) fail(409, "报价已变化（当前 $p 积分），请重新报价") } }

    private fun ownAsset(user: User, id: String) = assets[id]?.takeIf { it.ownerId == user.id } ?: fail(404, "参考素材不存在：$id")

    private fun addAsset(id: String, owner: String?, fields: Map<String, String>, bytes: ByteArray, name: String = "$id.png", type: String = "image/png") =
        Asset(id, owner, fields, name, type, bytes).also { assets[id] = it }

    private fun contentPath(assetId: String) = "/api/ais/storage/assets/$assetId/content"

    private fun job(user: User, id: String) = jobs[id]?.takeIf { it.userId == user.id } ?: fail(404, "任务不存在：$id")

    private fun Call.newJob(user: User, type: String, points: Int, refs: List<String>, title: String, description: String, requirement: String, templateId: String?): Job {
        if (user.points < points) fail(402, "积分不足：需要 $points 积分，当前可用 ${user.points} 积分")
        val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
        exchange.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
        val n = next()
        val job = Job("job-$n", n, user.id, type, body, headers, refs, points, title, description, requirement, templateId,
            body.s("selectedDisplayModelKey"), body.s("aspectRatio"), body.s("resolution"), body.bool("recommendToGallery"))
        jobs[job.id] = job
        charge(user, -points, mapOf("image_generate" to "图片生成", "style_template_generate" to "模板生成")[type] ?: "提示词优化", job.id)
        return job
    }

    /** One step per read: queued → processing → completed (the result is made on completion). */
    private fun advance(job: Job) = job.apply {
        if (status == "queued") {
            status = "processing"
            progress = 50
        } else if (status == "processing") {
            if (jobType == "prompt_optimize") {
                outputJson = gson.toJson(mapOf("imagePrompt" to rewritePrompt(userRequirement)))
            } else {
                val (w, h) = size(aspectRatio, 256 * (resolution?.removeSuffix("K")?.toIntOrNull() ?: 1).coerceIn(1, 4))
                val image = png(w, h, color(body.s("color"), userRequirement + id), referenceAssetIds.firstNotNullOfOrNull { assets[it]?.bytes })
                resultAssetId = addAsset("asset-${next()}", userId, mapOf("assetType" to "result", "jobId" to id), image).id
                resultUrl = contentPath(resultAssetId!!)
            }
            status = "completed"
            progress = 100
        }
    }

    private fun isPublic(job: Job) = job.recommendToGallery && job.status == "completed" && job.jobType != "prompt_optimize"

    private fun memory(user: User, id: String) = memories[id]?.takeIf { it.userId == user.id } ?: fail(404, "记忆不存在：$id")

    private fun memoryContent(body: JsonObject) = body.str("content").ifEmpty { fail(400, "请输入记忆内容") }.also { if (it.length > 500) fail(400, "记忆内容不能超过 500 字") }

    private fun touch(memory: Memory) = memory.apply {
        rowVersion = (rowVersion.toLong() + 1).toString()
        updatedAt = now()
    }

    private companion object {
        val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
    }
}

/** Starts the stub on the port given first (default 8787) and https on the second (default a free one). */
fun main(args: Array<String>) {
    val stub = StubServer(File(System.getProperty("ais.stub.seed", "stubs/seed.json"))).start(args.getOrNull(0)?.toInt() ?: 8787, args.getOrNull(1)?.toInt() ?: 0)
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    println("AIS stub server: ${stub.baseUrl}")
    if (stub.httpsEnabled) println("APK download: ${stub.apkUrl}")
    Thread.currentThread().join()
}
