/*
 * Wraps the AIS HTTP endpoints and turns their JSON replies into the app's model objects for
 * prompts, memories, billing, templates, gallery, tasks and image jobs. Each public suspend method
 * calls `api` with a path, query or body map and an optional access token, then passes the reply
 * through shared readers and the private `page`, `resolveUrl` and `parseNestedObject` helpers.
 * Those readers are always given both the capitalized and the lowercase spelling of each key.
 * Creating a paid image or template job takes a pricing quote first, and the job request then
 * carries that quote's version and points. The only state kept is `api`, and relative URLs are
 * resolved against its `baseUrl`.
 */
package com.beltelor.ais.data

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Stateless apart from `api`, so one instance can serve concurrent coroutines. Mapping failures
 * use `error()` and so throw IllegalStateException to the caller.
 */
class AISRepository(private val api: ApiClient) {
    /**
     * If the reply is not read as an object, the home screen gets an empty JsonObject instead of
     * an exception.
     */
    suspend fun homeCopies(): JsonObject = asObjectOrNull(api.get("/api/ais/home-copies")) ?: JsonObject()

    /**
     * Unlike `homeCopies`, this calls `asJsonObject` directly, so a non-object reply throws. The
     * three parsed parts are groups with their items, model output specs, and root metadata.
     */
    suspend fun promptAttributes(mediaType: String = "image", accessToken: String? = null): PromptAttributeSettings {
        val root = api.get("/api/ais/prompt-attributes", mapOf("mediaType" to mediaType), accessToken).asJsonObject
        // A missing Groups array gives an empty list, and array entries that are not objects are
        // skipped by `mapNotNull`.
        val groups = firstArray(root, "Groups", "groups")?.mapNotNull { item ->
            val group = asObjectOrNull(item) ?: return@mapNotNull null
            val items = firstArray(group, "Items", "items")?.mapNotNull { rawItem ->
                val json = asObjectOrNull(rawItem) ?: return@mapNotNull null
                // Missing ids and names become empty strings. Multiplier is kept as a string. An
                // item with no IsAvailable flag counts as available.
                PromptAttributeItem(
                    id = firstString(json, "Id", "id").orEmpty(),
                    nameZh = firstString(json, "NameZh", "nameZh").orEmpty(),
                    nameEn = firstString(json, "NameEn", "nameEn").orEmpty(),
                    descriptionZh = firstString(json, "DescriptionZh", "descriptionZh"),
                    descriptionEn = firstString(json, "DescriptionEn", "descriptionEn"),
                    multiplier = firstString(json, "Multiplier", "multiplier"),
                    requiredMembershipCode = firstString(json, "RequiredMembershipCode", "requiredMembershipCode"),
                    isAvailable = firstBoolean(json, "IsAvailable", "isAvailable") ?: true
                )
            }.orEmpty()
            // When the group has no MediaType, it takes the requested `mediaType`. MaxSelected
            // defaults to 1 when absent.
            PromptAttributeGroup(
                id = firstString(group, "Id", "id").orEmpty(),
                mediaType = firstString(group, "MediaType", "mediaType") ?: mediaType,
                nameZh = firstString(group, "NameZh", "nameZh").orEmpty(),
                nameEn = firstString(group, "NameEn", "nameEn").orEmpty(),
                type = firstString(group, "Type", "type").orEmpty(),
                maxSelected = firstInt(group, "MaxSelected", "maxSelected") ?: 1,
                items = items
            )
        }.orEmpty()
        // Output specs come from a separate top-level array and use the same defaults as prompt
        // items, including availability true.
        val outputSpecs = firstArray(root, "ModelOutputSpecs", "modelOutputSpecs")?.mapNotNull { item ->
            val json = asObjectOrNull(item) ?: return@mapNotNull null
            ModelOutputSpec(
                provider = firstString(json, "Provider", "provider").orEmpty(),
                specType = firstString(json, "SpecType", "specType").orEmpty(),
                value = firstString(json, "Value", "value").orEmpty(),
                nameZh = firstString(json, "NameZh", "nameZh").orEmpty(),
                nameEn = firstString(json, "NameEn", "nameEn").orEmpty(),
                multiplier = firstString(json, "Multiplier", "multiplier"),
                requiredMembershipCode = firstString(json, "RequiredMembershipCode", "requiredMembershipCode"),
                isAvailable = firstBoolean(json, "IsAvailable", "isAvailable") ?: true
            )
        }.orEmpty()
        // Only mediaType has a fallback here. Membership level and version stay null when the
        // server omits them.
        return PromptAttributeSettings(
            mediaType = firstString(root, "MediaType", "mediaType") ?: mediaType,
            groups = groups,
            modelOutputSpecs = outputSpecs,
            effectiveMembershipLevel = firstString(root, "EffectiveMembershipLevel", "effectiveMembershipLevel"),
            version = firstString(root, "Version", "version")
        )
    }

    /**
     * The capability is always "image". The templateId parameter is added only when the caller
     * passes one.
     */
    suspend fun generationModels(accessToken: String?, templateId: String? = null): List<GenerationModel> {
        val params = mutableMapOf("capability" to "image")
        templateId?.let { params["templateId"] = it }
        val root = api.get("/api/ais/generation-models", params, accessToken)
        // A reply that is not a JSON array returns an empty list instead of throwing. Chinese keys
        // are passed before English ones for name, description and upgrade prompt. Unlike prompt
        // items, canSelect defaults to false, so a model without the flag is not selectable.
        return root.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { item ->
            val json = asObjectOrNull(item) ?: return@mapNotNull null
            GenerationModel(
                key = firstString(json, "DisplayModelKey", "displayModelKey").orEmpty(),
                name = firstString(json, "NameZh", "nameZh", "NameEn", "nameEn").orEmpty(),
                description = firstString(json, "DescriptionZh", "descriptionZh", "DescriptionEn", "descriptionEn"),
                canSelect = firstBoolean(json, "CanSelect", "canSelect") ?: false,
                isRecommended = firstBoolean(json, "IsRecommended", "isRecommended") ?: false,
                upgradePrompt = firstString(json, "UpgradePromptZh", "upgradePromptZh", "UpgradePromptEn", "upgradePromptEn"),
                markupRate = firstString(json, "ModelMarkupRate", "modelMarkupRate")
            )
        }.orEmpty()
    }

    /**
     * Quotes the points for one prompt optimization. A reply without Points throws instead of
     * returning 0.
     */
    suspend fun promptOptimizationQuote(accessToken: String?): Int {
        val root = api.post(
            "/api/ais/billing/quote",
            mapOf("generationType" to "prompt_optimize", "count" to 1),
            accessToken
        ).asJsonObject
        return firstInt(root, "Points", "points") ?: error("优化报价缺少积分")
    }

    /**
     * The server may answer synchronously with ImagePrompt, or with a JobId that is then polled.
     * Both paths return only the optimized prompt text.
     */
    suspend fun optimizePrompt(prompt: String, accessToken: String?): String {
        val root = api.post("/api/ais/prompts/optimize", mapOf("prompt" to prompt), accessToken).asJsonObject
        // This is the synchronous case, and no polling happens.
        firstString(root, "ImagePrompt", "imagePrompt")?.let { return it }
        // With neither a prompt nor a job id, the call fails at once.
        val jobId = firstString(root, "JobId", "jobId") ?: error("优化任务缺少 ID")
        // Poll the optimization job every two seconds, up to 60 times.
        repeat(60) {
            // The delay runs before each poll, so even a fast job takes at least 2 s. The total
            // wait is about 120 s before giving up.
            delay(2_000)
            // Each poll reuses the caller's token. A non-object reply throws and ends polling.
            val job = api.get("/api/ais/jobs/$jobId", accessToken = accessToken).asJsonObject
            // Status is lowercased, so "Completed" and "completed" both match. A null or unlisted
            // status, such as queued, falls through to the next iteration.
            when (firstString(job, "Status", "status")?.lowercase()) {
                "completed", "succeeded" -> {
                    // OutputJson is a string that holds JSON. If it is unparsable or not an
                    // object, the result is null and the error below is raised.
                    val output = parseNestedObject(firstString(job, "OutputJson", "outputJson"))
                    return output?.let { firstString(it, "imagePrompt", "ImagePrompt") }
                        ?: error("优化任务没有返回提示词")
                }
                "failed", "canceled", "cancelled" ->
                    error(firstString(job, "ErrorMessage", "errorMessage") ?: "优化任务失败")
            }
        }
        // Reached only after 60 polls without a terminal status. The job itself is left running on
        // the server.
        error("优化仍在进行，请稍后从任务列表查看结果")
    }

    /**
     * Always requests page 1 with 30 items. An empty keyword is still sent as a parameter.
     */
    suspend fun memories(accessToken: String?, keyword: String = ""): PageResult<MemoryItem> =
        page(
            api.get("/api/ais/memories/my", mapOf("page" to "1", "size" to "30", "keyword" to keyword), accessToken),
            ::memoryItem
        )

    /**
     * The memory is created already confirmed. `asString` expects a JSON primitive reply, and Gson
     * throws if the reply is an object or array.
     */
    suspend fun createMemory(content: String, scope: String, category: String, accessToken: String?): String =
        api.post(
            "/api/ais/memories/my",
            mapOf(
                "content" to content,
                "editMode" to "simple",
                "scope" to scope,
                "category" to category,
                "status" to "confirmed",
                "confirm" to true
            ),
            accessToken
        ).asString

    /**
     * Scope and category are taken from the loaded item, so only the content changes. The item's
     * rowVersion is sent back; `memoryItem` sets it to 0 when it was missing or not numeric.
     */
    suspend fun updateMemory(memory: MemoryItem, content: String, accessToken: String?) {
        api.put(
            "/api/ais/memories/my/${memory.id}",
            mapOf(
                "content" to content,
                "editMode" to "simple",
                "scope" to memory.scope,
                "category" to memory.category,
                "rowVersion" to memory.rowVersion
            ),
            accessToken
        )
    }

    suspend fun changeMemoryStatus(id: String, action: String, accessToken: String?) {
        // Any other action throws IllegalArgumentException before a request is made.
        require(action in setOf("confirm", "enable", "disable"))
        // The action is carried in the path, so the body is an empty map.
        api.put("/api/ais/memories/my/$id/$action", emptyMap<String, String>(), accessToken)
    }

    suspend fun deleteMemory(id: String, accessToken: String?) {
        api.delete("/api/ais/memories/my/$id", accessToken = accessToken)
    }

    /**
     * Pages hold 20 items, and `pageNumber` is sent as text. Missing point amounts map to 0, and a
     * row without an id fails the whole page through `id`.
     */
    suspend fun transactions(accessToken: String?, pageNumber: Int = 1): PageResult<PointTransaction> =
        page(
            api.get("/api/ais/billing/transactions", mapOf("page" to pageNumber.toString(), "size" to "20"), accessToken)
        ) { root ->
            PointTransaction(
                root.id,
                firstInt(root, "ChangePoints", "changePoints") ?: 0,
                firstInt(root, "Balance", "balance") ?: 0,
                firstString(root, "Status", "status").orEmpty(),
                firstString(root, "Remark", "remark"),
                firstString(root, "CreateTime", "createTime")
            )
        }

    /**
     * All fields are nullable strings, including the discount percent and remaining amount. They
     * are shown as the server sends them, with no numeric parsing.
     */
    suspend fun membershipProgress(accessToken: String?): MembershipProgress {
        val root = api.get("/api/ais/account/membership-progress", accessToken = accessToken).asJsonObject
        return MembershipProgress(
            currentLevelCode = firstString(root, "CurrentLevelCode", "currentLevelCode"),
            currentLevelName = firstString(root, "CurrentLevelName", "currentLevelName"),
            currentDiscountPercent = firstString(root, "CurrentDiscountPercent", "currentDiscountPercent"),
            nextLevelName = firstString(root, "NextLevelName", "nextLevelName"),
            remainingAmount = firstString(root, "RemainingAmount", "remainingAmount")
        )
    }

    /**
     * A missing referral count reads as 0, while a missing invite code stays null.
     */
    suspend fun invitationOverview(accessToken: String?): InvitationOverview {
        val root = api.get("/api/ais/promotion/overview", accessToken = accessToken).asJsonObject
        return InvitationOverview(
            inviteCode = firstString(root, "InviteCode", "inviteCode"),
            referralCount = firstInt(root, "ReferralCount", "referralCount") ?: 0
        )
    }

    /**
     * Both fields fall back to empty strings, so callers must check for blank before showing the
     * QR image.
     */
    suspend fun invitationQrCode(accessToken: String?): InvitationQRCode {
        val root = api.get("/api/ais/promotion/inviteqrcode", accessToken = accessToken).asJsonObject
        return InvitationQRCode(
            dataUrl = firstString(root, "DataUrl", "dataUrl").orEmpty(),
            content = firstString(root, "Content", "content").orEmpty()
        )
    }

    /**
     * Only the first 20 referrals are fetched. RecommendationStatus is kept as a raw string.
     */
    suspend fun referrals(accessToken: String?): PageResult<ReferralUser> =
        page(
            api.get("/api/ais/promotion/referrals", mapOf("page" to "1", "size" to "20"), accessToken)
        ) { root ->
            ReferralUser(
                id = root.id,
                userName = firstString(root, "UserName", "userName").orEmpty(),
                avatarUrl = firstString(root, "AvatarUrl", "avatarUrl"),
                status = firstString(root, "RecommendationStatus", "recommendationStatus").orEmpty()
            )
        }

    /**
     * No access token is sent. Each estimate takes its seconds from Percentile80Seconds, and a
     * missing value gives 0.
     */
    suspend fun durationEstimates(): List<DurationEstimate> {
        val root = asObjectOrNull(api.get("/api/ais/usage/duration-estimates")) ?: return emptyList()
        return firstArray(root, "Estimates", "estimates")?.mapNotNull { item ->
            val json = asObjectOrNull(item) ?: return@mapNotNull null
            DurationEstimate(
                jobType = firstString(json, "JobType", "jobType").orEmpty(),
                estimatedSeconds = firstInt(json, "Percentile80Seconds", "percentile80Seconds") ?: 0
            )
        }.orEmpty()
    }

    /**
     * Presets are sorted ascending by `sort`. A preset without Sort gets 0 and comes first, and
     * `sortedBy` keeps server order among ties.
     */
    suspend fun visualPresets(): List<VisualPreset> {
        val root = asObjectOrNull(api.get("/api/ais/visual-presets")) ?: return emptyList()
        return firstArray(root, "Directions", "directions")?.mapNotNull { item ->
            val json = asObjectOrNull(item) ?: return@mapNotNull null
            visualPreset(json)
        }.orEmpty().sortedBy { it.sort }
    }

    /**
     * Template search is unauthenticated and fixed at page 1 with 40 items.
     */
    suspend fun templates(search: String = ""): PageResult<StyleTemplate> =
        page(
            api.get("/api/ais/style-templates", mapOf("page" to "1", "size" to "40", "keyword" to search)),
            ::styleTemplate
        )

    /**
     * A single template is fetched without a token, and a non-object reply throws from
     * `asJsonObject`.
     */
    suspend fun template(id: String): StyleTemplate =
        styleTemplate(api.get("/api/ais/style-templates/$id").asJsonObject)

    /**
     * Makes two requests in order, the pricing snapshot and then the template quote. Here a
     * missing snapshot token becomes an empty string, but a missing version or points still
     * throws.
     */
    suspend fun templateQuote(
        template: StyleTemplate,
        aspectRatio: String,
        resolution: String,
        textValues: Map<String, String>,
        selectedModelKey: String,
        promoMarkEnabled: Boolean,
        accessToken: String?
    ): ImagePricingQuote {
        val snapshot = api.get(
            "/api/ais/billing/pricing-snapshot",
            mapOf("mediaType" to "image"),
            accessToken
        ).asJsonObject
        val quote = api.post(
            "/api/ais/style-templates/${template.id}/quote",
            mapOf(
                "aspectRatio" to aspectRatio,
                "resolution" to resolution,
                "textValues" to textValues,
                "selectedDisplayModelKey" to selectedModelKey,
                "promoMarkEnabled" to promoMarkEnabled
            ),
            accessToken
        ).asJsonObject
        return ImagePricingQuote(
            token = firstString(snapshot, "Token", "token").orEmpty(),
            version = firstString(snapshot, "Version", "version") ?: error("价格规则缺少版本"),
            points = firstInt(quote, "Points", "points") ?: error("模板报价缺少积分")
        )
    }

    suspend fun createTemplateJob(
        template: StyleTemplate,
        aspectRatio: String,
        resolution: String,
        textValues: Map<String, String>,
        referenceAssetIdsBySlot: Map<String, String>,
        selectedModelKey: String,
        promoMarkEnabled: Boolean,
        recommendToGallery: Boolean,
        pricing: ImagePricingQuote,
        requestId: String,
        accessToken: String?
    ): String {
        // Slots follow the template's order, which `styleTemplate` sorts by `sort`. The index
        // counts every slot and starts at 1, so unfilled slots leave gaps: with slots A, B, C and
        // assets for A and C, the indexes are 1 and 3.
        val references = template.imageSlots.mapIndexedNotNull { index, slot ->
            referenceAssetIdsBySlot[slot.key]?.let {
                mapOf("slotKey" to slot.key, "slotIndex" to index + 1, "assetId" to it)
            }
        }
        // referenceAssetIds lists the filled assets in slot order. sourceAssetId is the first of
        // them, or null when none is filled. Pricing fields echo the earlier quote.
        val body = mapOf(
            "clientRequestId" to requestId,
            "entry" to "android_native",
            "language" to "zh",
            "aspectRatio" to aspectRatio,
            "resolution" to resolution,
            "textValues" to textValues,
            "referenceAssetIds" to template.imageSlots.mapNotNull { referenceAssetIdsBySlot[it.key] },
            "sourceAssetId" to template.imageSlots.firstNotNullOfOrNull { referenceAssetIdsBySlot[it.key] },
            "selectedDisplayModelKey" to selectedModelKey,
            "promoMarkEnabled" to promoMarkEnabled,
            "recommendToGallery" to recommendToGallery,
            "pricingRulesVersion" to pricing.version,
            "localCalculatedPoints" to pricing.points,
            "clientSnapshot" to mapOf(
                "templateKey" to template.templateKey,
                "imageSlots" to references,
                "textValues" to textValues,
                "selectedDisplayModelKey" to selectedModelKey,
                "promoMarkEnabled" to promoMarkEnabled,
                "recommendToGallery" to recommendToGallery
            )
        )
        // The template endpoint returns JobId, while the image endpoint returns Id.
        return api.post("/api/ais/style-templates/${template.id}/generate", body, accessToken)
            .asJsonObject.let { firstString(it, "JobId", "jobId") }
            ?: error("服务响应缺少任务 ID")
    }

    suspend fun gallery(kind: String): PageResult<GalleryJob> {
        // Any kind other than "template" falls back to plain image jobs.
        val jobType = if (kind == "template") "style_template_generate" else "image_generate"
        return page(
            api.get(
                "/api/ais/jobs/gallery",
                mapOf("page" to "1", "size" to "30", "jobType" to jobType)
            ),
            ::galleryJob
        )
    }

    /**
     * A shared job is read without a token and mapped the same way as gallery entries.
     */
    suspend fun sharedGalleryJob(id: String): GalleryJob =
        galleryJob(api.get("/api/ais/jobs/shared/$id").asJsonObject)

    /**
     * With includeTotal false the reply may carry no total. In that case `page` uses the item
     * count, so the total is at most 30.
     */
    suspend fun tasks(accessToken: String?): PageResult<TaskJob> =
        page(
            api.get(
                "/api/ais/jobs",
                mapOf(
                    "page" to "1",
                    "size" to "30",
                    "jobGroup" to "media",
                    "includeTotal" to "false",
                    "summaryOnly" to "true"
                ),
                accessToken
            ),
            ::taskJob
        )

    /**
     * The job detail reuses the same mapping as the task list.
     */
    suspend fun task(id: String, accessToken: String?): TaskJob =
        taskJob(api.get("/api/ais/jobs/$id", accessToken = accessToken).asJsonObject)

    suspend fun deleteTask(id: String, accessToken: String?) {
        // Deletion goes through a POST with a list holding one id, not a DELETE.
        api.post("/api/ais/jobs/delete", mapOf("ids" to listOf(id)), accessToken)
    }

    /**
     * Every point amount defaults to 0. availablePoints is read from the server, not derived from
     * the other amounts.
     */
    suspend fun balance(accessToken: String?): BalanceSummary {
        val root = api.get("/api/ais/balance", accessToken = accessToken).asJsonObject
        return BalanceSummary(
            balancePoints = firstInt(root, "balancePoints", "BalancePoints") ?: 0,
            subscriptionPoints = firstInt(root, "subscriptionPoints", "SubscriptionPoints") ?: 0,
            frozenPoints = firstInt(root, "frozenPoints", "FrozenPoints") ?: 0,
            availablePoints = firstInt(root, "availablePoints", "AvailablePoints") ?: 0,
            membershipName = firstString(root, "effectiveMembershipBenefitName", "EffectiveMembershipBenefitName")
        )
    }

    /**
     * A project without a name gets a placeholder title, and a missing status reads as "active".
     * updatedAt prefers LatestRunAt.
     */
    suspend fun projects(accessToken: String?): PageResult<ProjectSummary> =
        page(
            api.get("/api/ais/agent/projects", mapOf("page" to "1", "size" to "30"), accessToken)
        ) { root ->
            ProjectSummary(
                id = root.id,
                title = firstString(root, "Name", "name") ?: "未命名项目",
                description = firstString(root, "Description", "description").orEmpty(),
                status = firstString(root, "Status", "status") ?: "active",
                updatedAt = firstString(root, "LatestRunAt", "latestRunAt", "UpdateTime")
            )
        }

    /**
     * Projects are created with no references and an empty context. The reply is ignored.
     */
    suspend fun createProject(name: String, description: String, accessToken: String?) {
        api.post(
            "/api/ais/agent/projects",
            mapOf(
                "name" to name,
                "description" to description,
                "referenceAssetIds" to emptyList<String>(),
                "context" to emptyMap<String, String>()
            ),
            accessToken
        )
    }

    /**
     * Only the role "template_image_slot" switches preserveMode to "reference" and sends
     * displayName as userNote. Every other role uses "structure" with an empty note. The new asset
     * id is returned.
     */
    suspend fun uploadReference(
        bytes: ByteArray,
        fileName: String,
        mimeType: String,
        accessToken: String?,
        referenceRole: String = "product",
        displayName: String = fileName
    ): String {
        val root = api.uploadAsset(
            bytes,
            fileName,
            mimeType,
            mapOf(
                "assetType" to "reference",
                "referenceRole" to referenceRole,
                "preserveMode" to if (referenceRole == "template_image_slot") "reference" else "structure",
                "displayName" to displayName,
                "userNote" to if (referenceRole == "template_image_slot") displayName else ""
            ),
            accessToken
        ).asJsonObject
        return firstString(root, "Id", "id") ?: error("服务响应缺少素材 ID")
    }

    suspend fun imageQuote(
        orientation: String,
        aspectRatio: String,
        resolution: String,
        promoMarkEnabled: Boolean,
        selectedModelKey: String,
        selectedAttributes: Map<String, List<String>>,
        accessToken: String?
    ): ImagePricingQuote {
        // Effect selections are removed, so they never affect the quoted points.
        val nonEffects = selectedAttributes.filterKeys { it != "effect" }
        // The snapshot is fetched before the quote. Its token and version are later sent with the
        // job in `createImageJob`.
        val snapshot = api.get(
            "/api/ais/billing/pricing-snapshot",
            mapOf("mediaType" to "image"),
            accessToken
        ).asJsonObject
        val quote = api.post(
            "/api/ais/billing/quote",
            mapOf(
                "generationType" to "image",
                "orientation" to orientation,
                "aspectRatio" to aspectRatio,
                "resolution" to resolution,
                "selectedDisplayModelKey" to selectedModelKey,
                "selectedAttributes" to nonEffects,
                "promoMarkEnabled" to promoMarkEnabled,
                "count" to 1
            ),
            accessToken
        ).asJsonObject
        // All three values are required here, unlike `templateQuote`, which accepts a missing
        // token.
        return ImagePricingQuote(
            token = firstString(snapshot, "Token", "token") ?: error("计费快照缺少凭证"),
            version = firstString(snapshot, "Version", "version") ?: error("计费快照缺少版本"),
            points = firstInt(quote, "Points", "points") ?: error("报价响应缺少积分")
        )
    }

    suspend fun createImageJob(
        prompt: String,
        presetId: String?,
        orientation: String,
        aspectRatio: String,
        resolution: String,
        promoMarkEnabled: Boolean,
        recommendToGallery: Boolean,
        selectedModelKey: String,
        selectedAttributes: Map<String, List<String>>,
        referenceAssetIds: List<String>,
        pricing: ImagePricingQuote,
        accessToken: String?
    ): String {
        // The "effect" key is split out: effects go in a separate list, and the other attributes
        // go in selectedAttributes. The same filter in `imageQuote` keeps quote and job
        // consistent.
        val nonEffects = selectedAttributes.filterKeys { it != "effect" }
        val effects = selectedAttributes["effect"].orEmpty()
        // The first "direction" value overrides `presetId`; for example, ["b","c"] gives "b". A
        // missing or empty direction list falls back to `presetId`.
        val style = selectedAttributes["direction"]?.firstOrNull() ?: presetId
        // The timestamp is taken when the call runs. Reference indexes here start at 0, while
        // display names and the template path's slotIndex start at 1.
        val clientSnapshot = mapOf(
            "schemaVersion" to 1,
            "capturedAt" to Instant.now().toString(),
            "workflow" to mapOf(
                "selectedStyle" to style,
                "selectedEffects" to effects,
                "imageSelectedAttributes" to nonEffects,
                "recommendToGallery" to recommendToGallery,
                "promoMarkEnabled" to promoMarkEnabled
            ),
            "image" to mapOf(
                "prompt" to prompt,
                "orientation" to orientation,
                "aspectRatio" to aspectRatio,
                "resolution" to resolution,
                "selectedDisplayModelKey" to selectedModelKey
            ),
            "references" to referenceAssetIds.mapIndexed { index, id ->
                mapOf(
                    "index" to index,
                    "id" to id,
                    "displayName" to "产品素材 ${index + 1}",
                    "referenceRole" to "product",
                    "preserveMode" to "structure",
                    "userNote" to ""
                )
            }
        )
        val body = mapOf(
            "prompt" to prompt,
            "style" to style,
            "selectedEffects" to effects,
            "language" to "zh",
            "orientation" to orientation,
            "aspectRatio" to aspectRatio,
            "resolution" to resolution,
            "promoMarkEnabled" to promoMarkEnabled,
            "recommendToGallery" to recommendToGallery,
            "referenceAssetIds" to referenceAssetIds,
            "selectedAttributes" to nonEffects,
            "pricingSnapshotToken" to pricing.token,
            "pricingSnapshotVersion" to pricing.version,
            "localCalculatedPoints" to pricing.points,
            "selectedDisplayModelKey" to selectedModelKey,
            "clientSnapshot" to clientSnapshot
        )
        // A fresh nonce is requested for each job, right before the POST, and sent as a header.
        // `asString` needs a primitive reply.
        val nonce = api.get("/api/ais/nonce", accessToken = accessToken).asString
        return api.post(
            "/api/ais/images/jobs",
            body,
            accessToken,
            mapOf("X-AIS-Nonce" to nonce)
        ).asJsonObject.let { firstString(it, "Id", "id") }
            ?: error("服务响应缺少任务 ID")
    }

    /**
     * The names are read into locals before building the preset. The id is required and throws
     * through `id` when missing.
     */
    private fun visualPreset(json: JsonObject): VisualPreset {
        val nameZh = firstString(json, "NameZh", "nameZh").orEmpty()
        val nameEn = firstString(json, "NameEn", "nameEn").orEmpty()
        return VisualPreset(
            id = json.id,
            nameZh = nameZh,
            nameEn = nameEn,
            descriptionZh = firstString(json, "DescriptionZh", "descriptionZh"),
            descriptionEn = firstString(json, "DescriptionEn", "descriptionEn"),
            icon = firstString(json, "Icon", "icon"),
            sort = firstInt(json, "Sort", "sort") ?: 0
        )
    }

    /**
     * RowVersion arrives as a string and is parsed to Long, so a missing or non-numeric value
     * becomes 0. UpdateTime is checked only in capitalized form.
     */
    internal fun memoryItem(root: JsonObject) = MemoryItem(
        id = root.id,
        content = firstString(root, "Content", "content").orEmpty(),
        scope = firstString(root, "Scope", "scope").orEmpty(),
        category = firstString(root, "Category", "category").orEmpty(),
        status = firstString(root, "Status", "status").orEmpty(),
        weight = firstInt(root, "Weight", "weight") ?: 0,
        rowVersion = firstString(root, "RowVersion", "rowVersion")?.toLongOrNull() ?: 0,
        updatedAt = firstString(root, "UpdatedAt", "updatedAt", "UpdateTime")
    )

    /**
     * Cover and sample URLs are made absolute by `resolveUrl`. Image slots are sorted by `sort`,
     * but text fields are sorted by their key.
     */
    internal fun styleTemplate(root: JsonObject) = StyleTemplate(
        id = root.id,
        templateKey = firstString(root, "TemplateKey", "templateKey").orEmpty(),
        name = firstString(root, "NameZh", "nameZh", "NameEn", "nameEn") ?: "风格模板",
        description = firstString(root, "DescriptionZh", "descriptionZh", "DescriptionEn", "descriptionEn").orEmpty(),
        coverUrl = resolveUrl(firstString(root, "CoverAssetUrl", "coverAssetUrl")),
        sampleUrl = resolveUrl(firstString(root, "SampleAssetUrl", "sampleAssetUrl")),
        aspectRatios = stringList(root, "AspectRatios", "aspectRatios"),
        resolutions = stringList(root, "Resolutions", "resolutions"),
        basePointCost = firstInt(root, "BasePointCost", "basePointCost") ?: 0,
        usageCount = firstInt(root, "UsageCount", "usageCount") ?: 0,
        requiredMembershipCode = firstString(root, "RequiredMembershipCode", "requiredMembershipCode"),
        imageSlots = firstArray(root, "ImageSlots", "imageSlots")?.mapNotNull { item ->
            val json = asObjectOrNull(item) ?: return@mapNotNull null
            // A slot without a key gets an empty string, which `createTemplateJob` then uses as
            // the map lookup key. Slots default to optional.
            TemplateImageSlot(
                key = firstString(json, "SlotKey", "slotKey").orEmpty(),
                name = firstString(json, "NameZh", "nameZh", "NameEn", "nameEn") ?: "参考图",
                required = firstBoolean(json, "Required", "required") ?: false,
                sort = firstInt(json, "Sort", "sort") ?: 0
            )
        }?.sortedBy { it.sort }.orEmpty(),
        textFields = firstArray(root, "TextFields", "textFields")?.mapNotNull { item ->
            val json = asObjectOrNull(item) ?: return@mapNotNull null
            // Only an explicit false drops a field, so a field without Enabled is kept.
            if (firstBoolean(json, "Enabled", "enabled") == false) return@mapNotNull null
            // Text fields default to required with an 80-character limit. The default value
            // prefers the Chinese variant.
            TemplateTextField(
                key = firstString(json, "FieldKey", "fieldKey").orEmpty(),
                name = firstString(json, "NameZh", "nameZh", "NameEn", "nameEn") ?: "文案",
                required = firstBoolean(json, "IsRequired", "isRequired") ?: true,
                maxLength = firstInt(json, "MaxLength", "maxLength") ?: 80,
                defaultValue = firstString(json, "DefaultValueZh", "defaultValueZh", "DefaultValue", "defaultValue")
            )
        }?.sortedBy { it.key }.orEmpty(),
        defaultAspectRatio = firstString(root, "DefaultAspectRatio", "defaultAspectRatio"),
        defaultResolution = firstString(root, "DefaultResolution", "defaultResolution"),
        defaultDisplayModelKey = firstString(root, "DefaultDisplayModelKey", "defaultDisplayModelKey")
    )

    /**
     * With no URL in OutputJson, the asset content path is built from resultAssetId. For example,
     * "a1" gives "/api/ais/storage/assets/a1/content", which is then prefixed with baseUrl.
     */
    internal fun galleryJob(root: JsonObject): GalleryJob {
        val resultAssetId = firstString(root, "ResultAssetId", "resultAssetId")
        val output = parseNestedObject(firstString(root, "OutputJson", "outputJson"))
        val rawUrl = output?.let {
            firstString(it, "fileUrl", "FileUrl", "generatedImageUrl", "GeneratedImageUrl", "posterUrl", "PosterUrl")
        } ?: resultAssetId?.let { "/api/ais/storage/assets/$it/content" }
        return GalleryJob(
            id = root.id,
            jobType = firstString(root, "JobType", "jobType").orEmpty(),
            title = firstString(root, "GalleryTitle", "galleryTitle") ?: "AIS 创作",
            description = firstString(root, "GalleryDescription", "galleryDescription").orEmpty(),
            requirement = firstString(root, "UserRequirement", "userRequirement").orEmpty(),
            resultUrl = resolveUrl(rawUrl),
            resultAssetId = resultAssetId,
            styleTemplateId = firstString(root, "StyleTemplateId", "styleTemplateId"),
            pointCost = firstInt(root, "PointCost", "pointCost") ?: 0,
            displayModelKey = firstString(root, "DisplayModelKey", "displayModelKey"),
            createTime = firstString(root, "CreateTime", "createTime")
        )
    }

    /**
     * Progress is clamped to 0..100, so 150 becomes 100 and -5 becomes 0. A missing status reads
     * as "queued". DisplayResultAssetId is preferred over ResultAssetId.
     */
    internal fun taskJob(root: JsonObject) = TaskJob(
        id = root.id,
        jobType = firstString(root, "JobType", "jobType").orEmpty(),
        status = firstString(root, "Status", "status") ?: "queued",
        progress = (firstInt(root, "Progress", "progress") ?: 0).coerceIn(0, 100),
        pointCost = firstInt(root, "PointCost", "pointCost") ?: 0,
        title = firstString(root, "GalleryTitle", "galleryTitle").orEmpty(),
        requirement = firstString(root, "UserRequirement", "userRequirement").orEmpty(),
        resultUrl = resolveUrl(firstString(root, "ResultUrl", "resultUrl")),
        posterUrl = resolveUrl(firstString(root, "PosterUrl", "posterUrl")),
        resultAssetId = firstString(root, "DisplayResultAssetId", "displayResultAssetId", "ResultAssetId", "resultAssetId"),
        errorMessage = firstString(root, "ErrorMessage", "errorMessage"),
        createTime = firstString(root, "CreateTime", "createTime"),
        aspectRatio = firstString(root, "AspectRatio", "aspectRatio"),
        resolution = firstString(root, "Resolution", "resolution")
    )

    /**
     * A non-object reply gives an empty page with total 0. Items may sit under Data or Items. When
     * no total is sent, the item count is used, so 12 items give 12. Exceptions thrown by `mapper`
     * propagate.
     */
    private fun <T> page(element: JsonElement, mapper: (JsonObject) -> T): PageResult<T> {
        val root = asObjectOrNull(element) ?: return PageResult(emptyList(), 0)
        val items = firstArray(root, "Data", "data", "Items", "items")
            ?.mapNotNull { item -> asObjectOrNull(item)?.let(mapper) }
            .orEmpty()
        return PageResult(
            items = items,
            total = firstInt(root, "DataCount", "dataCount", "Total", "total") ?: items.size
        )
    }

    /**
     * Every mapped entity needs an id. A missing one throws IllegalStateException and aborts the
     * whole response.
     */
    private val JsonObject.id: String
        get() = firstString(this, "Id", "id") ?: error("服务响应缺少 ID")

    /**
     * Blank or null input gives null, and http or https URLs pass through unchanged. For a
     * relative path, leading slashes are trimmed and one slash is added, so "/a.png" and "a.png"
     * both become baseUrl + "/a.png".
     */
    private fun resolveUrl(value: String?): String? =
        value?.takeIf { it.isNotBlank() }?.let {
            if (it.startsWith("http://") || it.startsWith("https://")) it
            else api.baseUrl + "/" + it.trimStart('/')
        }

    /**
     * Malformed JSON becomes null instead of an exception, so callers fall back to their defaults
     * or errors.
     */
    private fun parseNestedObject(value: String?): JsonObject? =
        value?.let {
            runCatching {
                asObjectOrNull(JsonParser.parseString(it))
            }.getOrNull()
        }
}
