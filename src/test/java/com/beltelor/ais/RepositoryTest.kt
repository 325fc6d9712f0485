/*
 * Exercises AISRepository against the stub server and, through withMockServer, against queued raw
 * responses. Stub tests check requests as the stub recorded them and point balances, where a new
 * user starts at 100. Mock tests feed responses in order, one per request, so each assertion
 * depends on how many requests the calls before it consumed.
 */
package com.beltelor.ais

import com.beltelor.ais.data.*
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Test

class RepositoryTest : StubTest() {
    /**
     * A getter, so AISGraph.repository is read on every access instead of once.
     */
    private val repo get() = AISGraph.repository
    /**
     * Runs a suspend repository call to completion on the test thread and returns its value.
     */
    private fun <T> call(block: suspend AISRepository.() -> T): T = runBlocking { repo.block() }
    /**
     * Returns the balance of the user the current token belongs to in the stub; !! throws if the
     * token is unknown.
     */
    private fun points() = stub.users[stub.tokens[token]]!!.points
    /**
     * The absolute URL the repository is expected to build for an asset id on the stub.
     */
    private fun assetUrl(id: String?) = "${stub.baseUrl}/api/ais/storage/assets/$id/content"

    @Test
    fun catalogue() {
        assertEquals("一句话，生成商品大片", call { homeCopies() }["HeroTitle"].asString)
        assertEquals(listOf("preset-minimal", "preset-luxury", "preset-natural", "preset-tech"), call { visualPresets() }.map { it.id })
        val attributes = call { promptAttributes() }
        // In group order, effect allows three picks and the others one.
        assertEquals(listOf("direction" to 1, "effect" to 3, "lighting" to 1, "background" to 1), attributes.groups.map { it.type to it.maxSelected })
        // light-neon is the only item marked unavailable.
        assertEquals(listOf("light-neon"), attributes.groups.flatMap { it.items }.filter { !it.isAvailable }.map { it.id })
        // Asked without a token, the effective membership level is basic and the version is the
        // stub's pricing version.
        assertEquals(stub.pricingVersion to "basic", attributes.version to attributes.effectiveMembershipLevel)
        val models = call { generationModels(null) }
        assertEquals(listOf("ais-standard", "ais-pro", "ais-ultra"), models.map { it.key })
        // ais-ultra, the third model, cannot be selected and carries an upgrade prompt.
        assertEquals(false to "升级黄金会员后可用", models[2].canSelect to models[2].upgradePrompt)
        // Passing a template id puts ais-poster among the models.
        assertTrue("ais-poster" in call { generationModels(null, "tpl-poster") }.map { it.key })
        assertEquals(
            mapOf("image_generate" to 45, "style_template_generate" to 60, "prompt_optimize" to 8),
            call { durationEstimates() }.associate { it.jobType to it.estimatedSeconds },
        )
    }

    @Test
    fun templatesAndTemplateJob() {
        assertEquals(listOf("tpl-poster"), call { templates("海报") }.items.map { it.id })
        val scene = call { template("tpl-scene") }
        // The cover id becomes the stub's content URL; a template without a sample gives null.
        assertEquals(assetUrl("cover-scene") to null, scene.coverUrl to scene.sampleUrl)
        assertEquals(listOf("product", "scene"), scene.imageSlots.map { it.key })
        assertEquals(listOf(TemplateTextField("mood", "氛围描述", false, 60, null)), scene.textFields)

        registerUser()
        val poster = call { template("tpl-poster") }
        val texts = mapOf("headline" to "双十二", "subline" to "限时优惠")
        // The 3:4 poster at 1K costs 12 points under the stub's pricing version.
        val quote = call { templateQuote(poster, "3:4", "1K", texts, "ais-poster", true, token) }
        assertEquals(12 to stub.pricingVersion, quote.points to quote.version)
        // 1:1 is not among the poster's ratios, so the server's 400 and its message come back in
        // the ApiException.
        val refused = fails<ApiException> { repo.templateQuote(poster, "1:1", "1K", texts, "ais-poster", false, token) }
        assertEquals(400 to "该模板不支持画面比例：1:1", refused.code to refused.message)
        // Given a slot purpose and a note, the upload is stored with preserveMode reference and
        // that note; the plain upload in the next test gets role product and mode structure
        // instead.
        val asset = call { uploadReference(byteArrayOf(1, 2), "p.png", "image/png", token, "template_image_slot", "产品图") }
        assertEquals("reference" to "产品图", stub.assets[asset]!!.fields.let { it["preserveMode"] to it["userNote"] })
        val before = points()
        // The job charges exactly the quoted 12 points, and the slot asset becomes the reference
        // list, sourceAssetId and the single imageSlots entry with slotIndex 1.
        val id = call { createTemplateJob(poster, "3:4", "1K", texts, mapOf("product" to asset), "ais-poster", true, false, quote, "req-1", token) }
        val job = stub.jobs[id]!!
        assertEquals(listOf(asset), job.referenceAssetIds)
        assertEquals(asset, job.body["sourceAssetId"].asString)
        assertEquals(JsonParser.parseString("""[{"slotKey":"product","slotIndex":1,"assetId":"$asset"}]"""), job.body["clientSnapshot"].asJsonObject["imageSlots"])
        assertEquals(12 to before - 12, job.pointCost to points())
    }

    @Test
    fun imageJobQuotedCreatedFollowedAndDeleted() {
        registerUser()
        val asset = call { uploadReference(byteArrayOf(1, 2), "a.png", "image/png", token) }
        assertEquals("product" to "structure", stub.assets[asset]!!.fields.let { it["referenceRole"] to it["preserveMode"] })
        val attributes = mapOf("direction" to listOf("dir-product"), "lighting" to listOf("light-studio"), "effect" to listOf("fx-glow"))
        val quote = call { imageQuote("landscape", "16:9", "2K", true, "ais-pro", attributes, token) }
        assertEquals(38, quote.points) // 10 × 1.2 × 2 × 1.5 × 1.1 = 39.6 → 40, promo −2
        val id = call { createImageJob("木桌上的咖啡杯", "preset-natural", "landscape", "16:9", "2K", true, false, "ais-pro", attributes, listOf(asset), quote, token) }
        val job = stub.jobs[id]!!
        // The request carried an X-AIS-Nonce header that the stub recorded as used.
        assertTrue(job.headers["X-AIS-Nonce"] in stub.usedNonces)
        // The direction pick is sent as style, and effects travel in selectedEffects rather than
        // inside selectedAttributes.
        assertEquals("dir-product", job.body["style"].asString)
        assertEquals(listOf("fx-glow"), job.body["selectedEffects"].asJsonArray.map { it.asString })
        assertFalse(job.body["selectedAttributes"].asJsonObject.has("effect"))
        // 62 points left means the user started with 100 points: 100 − 38.
        assertEquals(38 to 62, job.pointCost to points())

        assertEquals(listOf(id), call { tasks(token) }.items.map { it.id })
        val task = call { task(id, token) }
        // The stub reports the job finished at 100 percent, with the requested ratio and
        // resolution.
        assertEquals(listOf("completed", "100", "16:9", "2K"), listOf(task.status, task.progress.toString(), task.aspectRatio, task.resolution))
        assertEquals(assetUrl(job.resultAssetId), task.resultUrl)
        // Deleting removes the job from the stub, and the list total drops to 0.
        call { deleteTask(id, token) }
        assertNull(stub.jobs[id])
        assertEquals(0, call { tasks(token) }.total)
    }

    @Test
    fun promptOptimisationAgainstStub() {
        registerUser()
        // runTest runs any delays on virtual time.
        runTest {
            assertEquals(2, repo.promptOptimizationQuote(token))
            val prompt = repo.optimizePrompt("一瓶香水放在桌上", token)
            val job = stub.jobs.values.single { it.userId == stub.tokens[token] }
            assertEquals(JsonParser.parseString(job.outputJson).asJsonObject["imagePrompt"].asString, prompt)
            // The quote was 2 points, so the balance went from 100 to 98.
            assertEquals("completed" to 98, job.status to points())
        }
    }

    /**
     * The calls run in this order: a direct ImagePrompt; {} with no JobId; j1 FAILED with its
     * message; j2 cancelled; j3 completed with unparsable output; and j4 Processing for 60 polls.
     * The status words match regardless of case.
     */
    @Test
    fun promptOptimisationOutcomes() = withMockServer(
        envelope("""{"ImagePrompt":"直接结果"}"""),
        envelope("{}"),
        envelope("""{"JobId":"j1"}"""), envelope("""{"Status":"FAILED","ErrorMessage":"内容不合规"}"""),
        envelope("""{"JobId":"j2"}"""), envelope("""{"Status":"cancelled"}"""),
        envelope("""{"JobId":"j3"}"""), envelope("""{"Status":"Completed","OutputJson":"not json"}"""),
        envelope("""{"JobId":"j4"}"""), *Array(60) { envelope("""{"Status":"Processing"}""") },
    ) { server ->
        runTest {
            assertEquals("直接结果", repo.optimizePrompt("p", "t"))
            listOf("优化任务缺少 ID", "内容不合规", "优化任务失败", "优化任务没有返回提示词", "优化仍在进行，请稍后从任务列表查看结果").forEach {
                assertEquals(it, runCatching { repo.optimizePrompt("p", "t") }.exceptionOrNull()?.message)
            }
            // The request count is 1 + 1 + 2 + 2 + 2 + (1 + 60) = 69.
            assertEquals(69, server.requestCount)
            // Each poll waits 2 s first: one wait for each of j1, j2 and j3 and sixty for j4 give
            // 63 × 2 000 ms, after which the job is reported as still running.
            assertEquals(63 * 2_000L, testScheduler.currentTime)
        }
    }

    @Test
    fun pagesAndUrls() = withMockServer(
        envelope("""{"Data":[{"Id":"a","CoverAssetUrl":"https://cdn.example/a.png","SampleAssetUrl":"img/a.png"},{"Id":"b"},7],"DataCount":9}"""),
        envelope("""{"items":[{"id":"c"}]}"""),
        envelope("[]"),
        envelope("""{"Data":[{"Id":"d"},{"NameZh":"无 ID"}]}"""),
    ) {
        val page = call { templates() }
        // The bare 7 is skipped and DataCount gives the total 9.
        assertEquals(listOf("a", "b") to 9, page.items.map { it.id } to page.total)
        // An absolute cover URL is kept, while a relative sample URL is joined to the API base
        // URL.
        assertEquals("https://cdn.example/a.png" to "${AISGraph.api.baseUrl}/img/a.png", page.items[0].coverUrl to page.items[0].sampleUrl)
        // With lower-case items and no count, the total falls back to the item count, 1.
        assertEquals(1, call { templates() }.total)
        // A bare array yields an empty page.
        assertEquals(PageResult(emptyList<StyleTemplate>(), 0), call { templates() })
        // A single item without Id fails the whole page.
        assertEquals("服务响应缺少 ID", fails<IllegalStateException> { repo.templates() }.message)
    }

    @Test
    fun quoteErrors() {
        val snapshot = envelope("""{"Token":"ps","Version":"v9"}""")
        val noToken = envelope("""{"Version":"v9"}""")
        val quote = envelope("""{"Points":7}""")
        // Each quote consumes two responses, a pricing snapshot then the quote, and checks them
        // only after both arrive, so the first image() call still sends its quote request.
        withMockServer(noToken, quote, noToken, quote, envelope("""{"Token":"ps"}"""), quote, snapshot, envelope("{}"), snapshot, envelope("{}")) { server ->
            val template = StyleTemplate("tpl", "k", "模板", "", null, null, emptyList(), emptyList(), 0, 0, null)
            val attributes = mapOf("effect" to listOf("fx-glow"), "lighting" to listOf("light-soft"))
            suspend fun image() = repo.imageQuote("square", "1:1", "1K", false, "ais-standard", attributes, "t")
            suspend fun templated() = repo.templateQuote(template, "1:1", "1K", emptyMap(), "ais-standard", false, "t")
            // image() needs the snapshot Token, while templated() accepts its absence with an
            // empty token but needs Version.
            assertEquals("计费快照缺少凭证", fails<IllegalStateException> { image() }.message)
            assertEquals(ImagePricingQuote("", "v9", 7), call { templated() })
            assertEquals("价格规则缺少版本", fails<IllegalStateException> { templated() }.message)
            // Missing Points fails both kinds of quote, each with its own message.
            assertEquals("报价响应缺少积分", fails<IllegalStateException> { image() }.message)
            assertEquals("模板报价缺少积分", fails<IllegalStateException> { templated() }.message)
            // Skips the first snapshot request; the next request is the first image quote.
            server.takeRequest()
            val body = JsonParser.parseString(server.takeRequest().body.readUtf8()).asJsonObject
            // effect was dropped from selectedAttributes, leaving only lighting.
            assertEquals(setOf("lighting"), body["selectedAttributes"].asJsonObject.keySet())
        }
    }

    @Test
    fun accountInvitationsAndReferrals() {
        registerUser()
        val inviterToken = token
        val inviter = stub.users[stub.tokens[token]]!!
        // Registering with the inviter's code links the two accounts.
        val invitee = stub.user(registerUser(inviter.inviteCode))!!
        // The inviter's 100 starting points plus a 20-point entry make 120.
        assertEquals(BalanceSummary(120, 0, 0, 120, "普通会员"), call { balance(inviterToken) })
        val transactions = call { transactions(inviterToken) }
        // Transactions come newest first, each with the balance after it.
        assertEquals(listOf(20 to 120, 100 to 100), transactions.items.map { it.changePoints to it.balance })
        assertEquals(MembershipProgress("basic", "普通会员", "0", "白银会员", "200"), call { membershipProgress(inviterToken) })
        assertEquals(InvitationOverview(inviter.inviteCode, 1), call { invitationOverview(inviterToken) })
        val qr = call { invitationQrCode(inviterToken) }
        // The QR content is the registration link carrying the invite code.
        assertEquals("https://app.example/register?inviteCode=${inviter.inviteCode}", qr.content)
        assertEquals(PageResult(listOf(ReferralUser(invitee.id, "测试用户", null, "registered")), 1), call { referrals(inviterToken) })
    }
}
