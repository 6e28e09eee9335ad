/*
 * Runs chat generation fully on the device through LiteRT-LM and exposes it to React Native as a
 * bridge module. Model files download on a thread pool into a folder under filesDir, with progress
 * events sent to JS from the main thread. A meta.json file records the installed rows and the
 * selected model id, and every read-modify-write of it happens under metaLock. Generation, probes
 * and memory queries run in order on one executor. They share a single cached Engine guarded by
 * engineLock, which is rebuilt whenever the model path, context size or cache dir changes.
 */
package app.reflection.nativemodule

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class LocalAiModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * A single thread, so getMemory, complete, probeContext and releaseProbe run one at a time in
     * the order they were queued.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Each download gets its own pooled thread, so downloads of different models run in parallel.
     */
    private val downloadExecutor = Executors.newCachedThreadPool()
    /**
     * Progress events are posted here so that JS emission always happens on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * synchronized is reentrant, so helpers that take this lock can call readMeta and writeMeta,
     * which take it again.
     */
    private val metaLock = Any()

    /** In-flight downloads keyed by modelId. */
    private val activeDownloads = ConcurrentHashMap<String, ActiveDownload>()
    /**
     * Holds the last failure message per modelId. It is cleared when a download starts, when a
     * download succeeds, and by deleteModel, and statusMap reports it.
     */
    private val downloadErrors = ConcurrentHashMap<String, String>()

    /**
     * Guards engine, engineModelPath, engineMaxNumTokens, engineCacheDir and preferCpu.
     */
    private val engineLock = Any()
    /** Model path and context size of the loaded engine (null when idle). */
    private val publishedEngine = AtomicReference<PublishedEngine?>(null)
    /**
     * Reused only while all three fields below still match the next request; see ensureEngine.
     */
    private var engine: Engine? = null
    /**
     * Unlike the other engine fields, this one survives closeEngineLocked, so ensureEngine can
     * tell a model switch from a reload.
     */
    private var engineModelPath: String? = null
    private var engineMaxNumTokens: Int? = null
    private var engineCacheDir: String? = null
    /**
     * Sticky: it is set after a GPU failure or on a low-memory device, and ensureEngine resets it
     * only when the model path changes.
     */
    private var preferCpu = false

    /**
     * AtomicBoolean and AtomicReference compare by identity, so this data class's equals matches
     * only the same instance, which activeDownloads.remove(modelId, job) depends on. While bytes
     * arrive, progress stays within 0.0..0.99.
     */
    private data class ActiveDownload(
        val modelId: String,
        val filename: String,
        val cancel: AtomicBoolean = AtomicBoolean(false),
        val progress: AtomicReference<Double> = AtomicReference(0.0),
    )

    /**
     * The module name JS uses to look this module up.
     */
    override fun getName(): String = "ReflectionLocalAi"

    override fun getConstants(): Map<String, Any> = emptyMap()

    /**
     * Runs on the calling bridge thread, not the executor, so it answers even while a generation
     * is running. statusMap may rewrite meta.json through the legacy migration.
     */
    @ReactMethod
    fun getStatus(promise: Promise) {
        try {
            promise.resolve(statusMap())
        } catch (e: Exception) {
            promise.reject("E_LOCAL_AI", e.message, e)
        }
    }

    /**
     * Queued on the executor, so it answers only after any running or queued generation finishes.
     */
    @ReactMethod
    fun getMemory(promise: Promise) {
        executor.execute {
            try {
                promise.resolve(memoryMap())
            } catch (e: Exception) {
                promise.reject("E_LOCAL_AI", e.message, e)
            }
        }
    }

    /**
     * Resolves true as soon as the job is queued, and also when a download for this modelId is
     * already running. The outcome reaches JS only through progress events and getStatus.
     */
    @ReactMethod
    fun startDownload(config: ReadableMap, promise: Promise) {
        val modelId = config.getString("modelId") ?: "gemma"
        // A quick early exit. putIfAbsent below is the atomic check that settles a race between
        // two calls.
        if (activeDownloads.containsKey(modelId)) {
            promise.resolve(true)
            return
        }
        val displayName = config.getString("displayName") ?: "Gemma"
        val downloadUrl = config.getString("downloadUrl")
        val filename = config.getString("filename") ?: "model.bin"
        val authToken = if (config.hasKey("authToken")) config.getString("authToken") else null
        // JS numbers arrive as doubles and are truncated to whole bytes. Without the key, the
        // floor is 100_000_000 bytes.
        val minBytes = if (config.hasKey("minBytes")) config.getDouble("minBytes").toLong() else 100_000_000L
        val maxNumTokens = readPositiveInt(config, "maxNumTokens")

        if (downloadUrl.isNullOrBlank()) {
            promise.reject("E_LOCAL_AI", "Missing download URL")
            return
        }

        // A retry clears the error from the previous attempt, so status stops reporting it.
        downloadErrors.remove(modelId)
        val job = ActiveDownload(modelId, filename)
        // Only one of two racing calls inserts its job; the loser resolves true and starts
        // nothing.
        val previous = activeDownloads.putIfAbsent(modelId, job)
        if (previous != null) {
            promise.resolve(true)
            return
        }

        downloadExecutor.execute {
            try {
                modelDir().mkdirs()
                // A new model's row is written with ready=false before any bytes arrive, so the
                // model appears in the installed list and status during the download. selectIfNone
                // selects it when nothing else is selected. A row that is already ready, such as
                // during a re-download, is left as it is.
                val wasReady = installedEntry(modelId)?.optBoolean("ready", false) == true
                if (!wasReady) upsertInstalled(
                    modelId,
                    displayName,
                    filename,
                    minBytes,
                    maxNumTokens,
                    ready = false,
                    bytesOnDisk = 0,
                    selectIfNone = true,
                )
                // An unsafe filename throws here, after the ready=false row was written. The catch
                // below records the error, and that row stays in the metadata.
                val target = resolveModelFile(filename) ?: throw IllegalArgumentException("Invalid model path")
                target.parentFile?.mkdirs()
                // Bytes go to a sibling file such as model.bin.partial, so the target path keeps
                // the earlier file until the rename.
                val partial = File(target.parentFile, "${target.name}.partial")
                // There is no resume; any leftover partial is removed and the download restarts
                // from zero.
                if (partial.exists()) partial.delete()

                downloadToFile(downloadUrl, partial, authToken, job)

                // A cancelled run removes only the metadata row, and only one that this download
                // created. deleteFile=false leaves any file already at the target path.
                if (job.cancel.get()) {
                    partial.delete()
                    if (!wasReady) removeInstalled(modelId, deleteFile = false)
                    emitProgress(0.0, modelId)
                    return@execute
                }

                // Catches truncated or substituted bodies. With the default floor, a 5_000-byte
                // error page fails here and its partial is deleted.
                if (partial.length() < minBytes) {
                    val size = partial.length()
                    partial.delete()
                    throw IllegalStateException(
                        "Downloaded file was only $size bytes (need at least $minBytes).",
                    )
                }

                // Clears the path so renameTo can take it; renameTo may fail when the destination
                // exists.
                if (target.exists()) target.delete()
                if (!partial.renameTo(target)) {
                    throw IllegalStateException("Could not finalize model file")
                }
                // forceSelect makes the finished model the selected one even when another model
                // was selected.
                upsertInstalled(
                    modelId,
                    displayName,
                    filename,
                    minBytes,
                    maxNumTokens,
                    ready = true,
                    bytesOnDisk = target.length(),
                    selectIfNone = true,
                    forceSelect = true,
                )
                // The only place progress reaches 1.0, because the copy loop caps it at 0.99.
                job.progress.set(1.0)
                downloadErrors.remove(modelId)
                emitProgress(1.0, modelId)
            } catch (e: Exception) {
                // Cancelled runs record no error; cancelDownload or deleteModel already cleaned up
                // their metadata.
                if (!job.cancel.get()) {
                    downloadErrors[modelId] = e.message ?: "Download failed"
                    try {
                        clearPartialFor(filename)
                    } catch (_: Exception) {
                    }
                }
            } finally {
                // Removes the entry only while it still maps to this job, so a newer job for the
                // same id is never dropped.
                activeDownloads.remove(modelId, job)
            }
        }
        promise.resolve(true)
    }

    /**
     * A null or blank id cancels every running download. The worker sees the flag before its next
     * read and deletes its partial. The entry stays in activeDownloads until the worker's finally
     * block, so status may briefly still say "downloading".
     */
    @ReactMethod
    fun cancelDownload(modelId: String?, promise: Promise) {
        val ids =
            if (modelId.isNullOrBlank()) {
                activeDownloads.keys.toList()
            } else {
                listOf(modelId)
            }
        for (id in ids) {
            val job = activeDownloads[id] ?: continue
            job.cancel.set(true)
            job.progress.set(0.0)
            // The partial file and any row that is not ready are removed here at once, without
            // waiting for the worker. Cleanup errors are ignored so the promise still resolves.
            try {
                clearPartialFor(job.filename)
                val row = installedEntry(id)
                if (row == null || !row.optBoolean("ready", false)) {
                    removeInstalled(id, deleteFile = false)
                }
            } catch (_: Exception) {
            }
        }
        promise.resolve(true)
    }

    /**
     * closeEngine waits on engineLock, so this call blocks its thread until any running generation
     * ends. Only then are the files removed, so the engine no longer holds the model open.
     */
    @ReactMethod
    fun deleteModel(modelId: String?, promise: Promise) {
        try {
            closeEngine()
            if (!modelId.isNullOrBlank()) {
                // The flag makes the worker stop and skip error recording. The row and file are
                // then removed whether or not the download finished.
                activeDownloads[modelId]?.cancel?.set(true)
                downloadErrors.remove(modelId)
                removeInstalled(modelId, deleteFile = true)
            } else {
                // Without an id, this cancels all downloads and clears every partial, every
                // file in the model dir and the metadata.
                for (job in activeDownloads.values) {
                    job.cancel.set(true)
                }
                downloadErrors.clear()
                clearPartial()
                clearModelFiles()
                clearMeta()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_LOCAL_AI", e.message, e)
        }
    }

    /**
     * Only rows marked ready can be selected. Selecting the current model again keeps the loaded
     * engine.
     */
    @ReactMethod
    fun setSelectedModel(modelId: String, promise: Promise) {
        try {
            val row = installedEntry(modelId)
                ?: throw IllegalStateException("Model is not installed: $modelId")
            if (!row.optBoolean("ready", false)) {
                throw IllegalStateException("Model is not ready: $modelId")
            }
            // Read and write are one step under metaLock, so a download's update is not lost.
            val previous = synchronized(metaLock) {
                val meta = readMeta() ?: JSONObject().put("installed", JSONObject())
                // also returns the old id, or "" when none was set, while the new id is written.
                meta.optString("selectedModelId", "").also {
                    meta.put("selectedModelId", modelId)
                    writeMeta(meta)
                }
            }
            // A different model invalidates the loaded engine, so it is freed now rather than on
            // the next generation.
            if (previous != modelId) {
                closeEngine()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_LOCAL_AI", e.message, e)
        }
    }

    /**
     * The double from JS is truncated, so 2048.9 becomes 2048, while 0.5 becomes 0 and is
     * rejected.
     */
    @ReactMethod
    fun setModelMaxNumTokens(modelId: String, maxNumTokens: Double, promise: Promise) {
        try {
            val id = modelId.trim()
            if (id.isEmpty()) throw IllegalStateException("Missing modelId")
            val next = maxNumTokens.toInt()
            if (next <= 0) {
                throw IllegalStateException("maxNumTokens must be positive")
            }
            if (installedEntry(id) == null) {
                throw IllegalStateException("Model is not installed: $id")
            }
            // Reads 0 when the row has no stored value, so setting any positive value counts as a
            // change.
            val previous = installedEntry(id)?.optInt("maxNumTokens", 0) ?: 0
            patchInstalledMaxNumTokens(id, next)
            // The engine closes only when the edited model is the selected one and its value
            // changed. The next complete then builds an engine with the new context size.
            if (readMeta()?.optString("selectedModelId", "") == id && previous != next) {
                closeEngine()
            }
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("E_LOCAL_AI", e.message, e)
        }
    }

    /**
     * Queued on the executor. request carries optional "system", "messages" and "maxNumTokens". It
     * resolves with text plus tokensIn and tokensOut, each null when no count is available.
     */
    @ReactMethod
    fun complete(request: ReadableMap, promise: Promise) {
        executor.execute {
            try {
                // Null when nothing is selected or the selected row is not marked ready.
                val row = selectedReadyEntry()
                if (row == null) {
                    promise.reject(
                        "E_LOCAL_AI",
                        "Download and select a Phone AI model from More → Phone AI before generating on-device.",
                    )
                    return@execute
                }
                val filename = row.optString("filename", "model.bin")
                val minBytes = row.optLong("minBytes", 100_000_000L)
                val target = resolveModelFile(filename)
                // The ready flag alone is not trusted; the file must exist and reach minBytes,
                // because it could be removed after the row was written.
                if (target == null || !target.exists() || target.length() < minBytes) {
                    promise.reject("E_LOCAL_AI", "Phone AI model file is missing or incomplete.")
                    return@execute
                }
                val system = if (request.hasKey("system") && !request.isNull("system")) {
                    request.getString("system")
                } else {
                    null
                }
                val messages = request.getArray("messages")
                // A per-request cap is also saved on the selected row, so later calls without a
                // cap reuse it through maxNumTokensForSelected.
                val perRequestCap = readPositiveInt(request, "maxNumTokens")
                if (perRequestCap != null) {
                    row.optString("modelId", "").takeIf { it.isNotBlank() }?.let { id ->
                        patchInstalledMaxNumTokens(id, perRequestCap)
                    }
                }
                // When neither source gives a value, null goes into EngineConfig.maxNumTokens.
                val maxTokens = perRequestCap ?: maxNumTokensForSelected()
                val result = generateWithLitert(
                    target.absolutePath,
                    system,
                    messages,
                    maxTokens,
                )
                val out = Arguments.createMap()
                out.putString("text", result.text)
                if (result.tokensIn != null) {
                    out.putInt("tokensIn", result.tokensIn)
                } else {
                    out.putNull("tokensIn")
                }
                if (result.tokensOut != null) {
                    out.putInt("tokensOut", result.tokensOut)
                } else {
                    out.putNull("tokensOut")
                }
                promise.resolve(out)
            } catch (e: Throwable) {
                Log.e(TAG, "Local AI complete failed", e)
                if (e is OutOfMemoryError) closeEngine()
                promise.reject("E_LOCAL_AI", localAiFailureMessage(e), e)
            }
        }
    }

    /**
     * One generation pass on the given installed model at the given context
     * size. Loads the engine if needed, reports the elapsed ms of the pass,
     * then releases the engine unless [keepLoaded].
     */
    @ReactMethod
    fun probeContext(
        modelId: String,
        maxNumTokens: Double,
        userText: String,
        keepLoaded: Boolean,
        promise: Promise,
    ) {
        executor.execute {
            try {
                val id = modelId.trim()
                if (id.isEmpty()) throw IllegalStateException("Missing modelId")
                val text = userText.trim()
                if (text.isEmpty()) throw IllegalStateException("Context probe needs a prompt")
                // Truncated like setModelMaxNumTokens: 4096.5 becomes 4096.
                val tokens = maxNumTokens.toInt()
                if (tokens <= 0) throw IllegalStateException("maxNumTokens must be positive")

                val row = installedEntry(id) ?: throw IllegalStateException("Model is not installed: $id")
                if (!row.optBoolean("ready", false)) {
                    throw IllegalStateException("Model is not ready: $id")
                }
                val filename = row.optString("filename", "model.bin")
                val minBytes = row.optLong("minBytes", 100_000_000L)
                val target = resolveModelFile(filename)
                if (target == null || !target.exists() || target.length() < minBytes) {
                    throw IllegalStateException("Phone AI model file is missing or incomplete.")
                }

                // Each size gets its own cache dir, such as tokens-4096. Because the dir differs
                // from the default one, ensureEngine always rebuilds the engine for a probe, and
                // the timing includes that load.
                val cacheDir = File(reactContext.cacheDir, "local-ai-litert/context-probe/tokens-$tokens")
                cacheDir.mkdirs()

                // The lock keeps the engine from being closed or replaced by another thread
                // between the build and the pass. runProbePass turns an ordinary Exception into
                // ok=false and resolves the promise, while Errors and the validation failures
                // above reject it.
                val pass = synchronized(engineLock) {
                    runProbePass {
                        generateWithLitert(
                            target.absolutePath,
                            "Reply with one word.",
                            probePrompt(text),
                            tokens,
                            cacheDir = cacheDir.absolutePath,
                            maxOutputToken = 128,
                        )
                    }
                }
                promise.resolve(pass)
            } catch (e: Throwable) {
                Log.e(TAG, "Local AI context probe failed", e)
                if (e is OutOfMemoryError) closeEngine()
                promise.reject("E_LOCAL_AI", localAiFailureMessage(e), e)
            } finally {
                // Runs after the promise settles, including after a rejection. A kept engine stays
                // loaded until releaseProbe or the next engine change.
                if (!keepLoaded) closeEngine()
            }
        }
    }

    /**
     * Goes through the executor, so it runs after any queued probe or generation.
     */
    @ReactMethod
    fun releaseProbe(promise: Promise) {
        executor.execute {
            closeEngine()
            promise.resolve(true)
        }
    }

    /**
     * Builds the one-message array in the shape parseChatTurns reads: role "user", content the
     * given text.
     */
    private fun probePrompt(userText: String): ReadableArray =
        Arguments.createArray().apply {
            pushMap(
                Arguments.createMap().apply {
                    putString("role", "user")
                    putString("content", userText)
                },
            )
        }

    /**
     * Elapsed time covers the whole block, engine build included. For example, 1_500_000_000 ns
     * becomes 1500 ms. Only Exception is caught, so Errors propagate to the caller.
     */
    private fun runProbePass(block: () -> Unit): WritableMap {
        val started = System.nanoTime()
        return try {
            block()
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            probePassMap(ok = true, ms = elapsedMs, error = null)
        } catch (e: Exception) {
            val elapsedMs = (System.nanoTime() - started) / 1_000_000
            probePassMap(ok = false, ms = elapsedMs, error = e.message ?: "On-device Gemma generation failed")
        }
    }

    /**
     * error is null on success and holds the message on failure.
     */
    private fun probePassMap(ok: Boolean, ms: Long, error: String?): WritableMap =
        Arguments.createMap().apply {
            putBoolean("ok", ok)
            putDouble("ms", ms.toDouble())
            if (error != null) {
                putString("error", error)
            } else {
                putNull("error")
            }
        }

    /**
     * history holds the turns before the last user message, and lastUser is the message the model
     * answers.
     */
    private data class ChatTurns(
        val systemInstruction: String,
        val history: List<Message>,
        val lastUser: String,
    )

    private data class GenerationResult(
        val text: String,
        val tokensIn: Int?,
        val tokensOut: Int?,
    )

    /**
     * Parsing happens outside the lock. The lock is then held for the whole generation, so
     * closeEngine on other threads waits until it ends.
     */
    private fun generateWithLitert(
        modelPath: String,
        system: String?,
        messages: ReadableArray?,
        maxNumTokens: Int?,
        cacheDir: String? = null,
        maxOutputToken: Int = 512,
    ): GenerationResult {
        val turns = parseChatTurns(system, messages)
        if (turns.lastUser.isBlank()) {
            throw IllegalStateException("Phone AI needs a user message to reply to.")
        }

        return synchronized(engineLock) {
            try {
                completeOnEngine(modelPath, turns, maxNumTokens, cacheDir, maxOutputToken)
            } catch (e: Throwable) {
                // Already on CPU, so there is no further fallback and the failure goes to the
                // caller.
                if (preferCpu) throw e
                Log.w(TAG, "LiteRT-LM GPU generation failed; retrying on CPU", e)
                preferCpu = true
                // Drops the current engine so ensureEngine builds a CPU one.
                closeEngineLocked()
                completeOnEngine(modelPath, turns, maxNumTokens, cacheDir, maxOutputToken)
            }
        }
    }

    /**
     * Each call creates a fresh conversation and replays history through initialMessages, so no
     * chat state persists in the engine between calls.
     */
    private fun completeOnEngine(
        modelPath: String,
        turns: ChatTurns,
        maxNumTokens: Int?,
        cacheDir: String?,
        maxOutputToken: Int,
    ): GenerationResult {
        val engineInstance = ensureEngine(modelPath, maxNumTokens, cacheDir)
        // The template is a shared setting on ExperimentalFlags, so it is set again before every
        // conversation.
        useModelPromptTemplate(modelPath)
        // Sampling settings are fixed; only the output cap varies, 512 for complete and 128 for
        // probes.
        val config = ConversationConfig(
            systemInstruction = Contents.of(turns.systemInstruction),
            initialMessages = turns.history,
            samplerConfig = SamplerConfig(
                topK = 40,
                topP = 0.95,
                temperature = 0.7,
            ),
            maxOutputToken = maxOutputToken,
        )
        // use closes the conversation even when the reply is empty and the block throws.
        engineInstance.createConversation(config).use { conversation ->
            val text: String = conversation.sendMessage(turns.lastUser).toString().trim()
            if (text.isEmpty()) {
                throw IllegalStateException("Gemma returned an empty response")
            }
            // Counts are read before use closes the conversation.
            val (tokensIn, tokensOut) = readTokenCounts(conversation)
            return GenerationResult(text = text, tokensIn = tokensIn, tokensOut = tokensOut)
        }
    }

    /** Overrides the prompt template with a per-family one chosen from the
     * model file path; unknown families clear the override. */
    private fun useModelPromptTemplate(modelPath: String) {
        val name = modelPath.lowercase()
        // Branch order matters: a lowercased path containing "gemma4" must match the second branch
        // before the plain "gemma" test would claim it.
        ExperimentalFlags.overwritePromptTemplate = when {
            name.contains("qwen") -> QWEN_CHAT_TEMPLATE
            name.contains("gemma-4") || name.contains("gemma4") -> GEMMA4_CHAT_TEMPLATE
            name.contains("gemma") -> GEMMA3_CHAT_TEMPLATE
            else -> null
        }
    }

    /** Prefill and decode token counts from the just-finished conversation
     * turn; non-positive counts become nulls, and a failed read degrades to
     * nulls rather than failing an otherwise-successful generation. */
    private fun readTokenCounts(conversation: Conversation): Pair<Int?, Int?> =
        try {
            val benchmark = conversation.getBenchmarkInfo()
            val prefill = benchmark.lastPrefillTokenCount
                .let { if (it > 0) it else null }
            val decode = benchmark.lastDecodeTokenCount
                .let { if (it > 0) it else null }
            prefill to decode
        } catch (_: Exception) {
            null to null
        }

    /**
     * An explicit system argument wins. Otherwise the last non-empty system-role message wins, or
     * else the default text. Roles are lowercased, a missing role counts as "user", and blank
     * contents are dropped.
     */
    private fun parseChatTurns(system: String?, messages: ReadableArray?): ChatTurns {
        var baseSystem =
            system?.trim().orEmpty().ifBlank {
                "You are a private on-device reflection partner. Be concise, faithful, and helpful."
            }
        val turns = mutableListOf<Pair<String, String>>()
        if (messages != null) {
            for (i in 0 until messages.size()) {
                val map = messages.getMap(i) ?: continue
                val role = (map.getString("role") ?: "user").lowercase()
                val content = map.getString("content")?.trim().orEmpty()
                if (content.isEmpty()) continue
                if (role == "system") {
                    if (system.isNullOrBlank()) {
                        baseSystem = content
                    }
                    continue
                }
                turns.add(role to content)
            }
        }
        // Turns after the last user message are dropped. For example, [user A, assistant B, user
        // C, assistant D] yields history [user A, model B], lastUser C, and D is ignored.
        val lastUserIndex = turns.indexOfLast { it.first == "user" }
        if (lastUserIndex < 0) {
            throw IllegalStateException("Phone AI needs a user message to reply to.")
        }
        val last = turns[lastUserIndex].second
        val history = mutableListOf<Message>()
        for (i in 0 until lastUserIndex) {
            val (role, content) = turns[i]
            when (role) {
                "assistant" -> history.add(Message.model(content))
                "user" -> history.add(Message.user(content))
                else -> history.add(Message.user(content))
            }
        }
        // Keeps the 12 most recent history messages: with 20, messages 9 through 20 remain.
        val trimmed =
            if (history.size > 12) {
                history.takeLast(12)
            } else {
                history
            }
        return ChatTurns(systemInstruction = baseSystem, history = trimmed, lastUser = last)
    }

    /**
     * Returns the cached engine when path, token count and resolved cache dir all match. A null
     * cacheDir resolves to the default dir first, so two default-dir calls compare equal.
     */
    private fun ensureEngine(
        modelPath: String,
        maxNumTokens: Int?,
        cacheDir: String? = null,
    ): Engine =
        synchronized(engineLock) {
            val resolvedCache = cacheDir ?: defaultLitertCacheDir()
            val existing = engine
            if (
                existing != null &&
                engineModelPath == modelPath &&
                engineMaxNumTokens == maxNumTokens &&
                engineCacheDir == resolvedCache
            ) {
                return@synchronized existing
            }
            // engineModelPath survives closes, so a reload of the same model keeps preferCpu,
            // while a switch gives the new model a fresh GPU attempt.
            val modelSwitched = engineModelPath != null && engineModelPath != modelPath
            // The old engine is released before the new one loads, so two models never share
            // memory here.
            closeEngineLocked()
            if (modelSwitched) preferCpu = false
            // A GPU failure or a memory check can set preferCpu. Once it is set, the memory check
            // is skipped.
            if (!preferCpu && devicePrefersCpu()) {
                preferCpu = true
            }
            val built =
                if (preferCpu) {
                    openEngine(modelPath, Backend.CPU(), resolvedCache, maxNumTokens)
                } else {
                    // If the CPU attempt also throws, the error propagates and engine stays null,
                    // because the fields were already cleared above.
                    try {
                        openEngine(modelPath, Backend.GPU(), resolvedCache, maxNumTokens)
                    } catch (e: Throwable) {
                        Log.w(TAG, "LiteRT-LM GPU init failed; falling back to CPU", e)
                        preferCpu = true
                        openEngine(modelPath, Backend.CPU(), resolvedCache, maxNumTokens)
                    }
                }
            engine = built
            engineModelPath = modelPath
            engineMaxNumTokens = maxNumTokens
            engineCacheDir = resolvedCache
            // A snapshot that memoryMap reads without engineLock. A null token count is published
            // as 0.
            publishedEngine.set(PublishedEngine(path = modelPath, tokens = maxNumTokens ?: 0))
            built
        }

    /**
     * Creates the dir on each call, so it exists even after the cache is cleared.
     */
    private fun defaultLitertCacheDir(): String =
        File(reactContext.cacheDir, "local-ai-litert").apply { mkdirs() }.absolutePath

    private fun openEngine(
        modelPath: String,
        backend: Backend,
        cacheDir: String,
        maxNumTokens: Int?,
    ): Engine {
        // Enables the benchmark info that readTokenCounts reads.
        ExperimentalFlags.enableBenchmark = true
        val config =
            EngineConfig(
                modelPath = modelPath,
                backend = backend,
                maxNumTokens = maxNumTokens,
                cacheDir = cacheDir,
            )
        // initialize() must succeed before the engine is returned or cached.
        return Engine(config).also {
            it.initialize()
        }
    }

    /**
     * Blocks until any generation holding engineLock has finished.
     */
    private fun closeEngine() {
        synchronized(engineLock) {
            closeEngineLocked()
        }
    }

    /**
     * The caller must hold engineLock. The finally block clears the state even when close()
     * throws, so a failed close never leaves a stale engine to be reused. engineModelPath is kept,
     * so the next ensureEngine can tell a switch to another model from a reload.
     */
    private fun closeEngineLocked() {
        try {
            engine?.close()
        } catch (e: Throwable) {
            Log.w(TAG, "Failed to close LiteRT-LM engine", e)
        } finally {
            engine = null
            engineMaxNumTokens = null
            engineCacheDir = null
            publishedEngine.set(null)
        }
    }

    /**
     * Returns true when the system reports low memory, when total RAM is under 3_200_000_000
     * bytes, or when available RAM is under 1_100_000_000 bytes. Zero readings fall outside the
     * 1-based ranges. For example, 3_000_000_000 total means CPU, while 8 GB total with 2 GB free
     * keeps GPU.
     */
    private fun devicePrefersCpu(): Boolean {
        val am = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val mem = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mem)
        if (mem.lowMemory) return true
        return mem.totalMem in 1 until 3_200_000_000L ||
            mem.availMem in 1 until 1_100_000_000L
    }

    /**
     * Out-of-memory errors get a fixed message; others use their own message when one exists.
     */
    private fun localAiFailureMessage(error: Throwable): String {
        if (error is OutOfMemoryError) {
            return "This phone does not have enough free memory to run Phone AI. Listen can still record."
        }
        return error.message ?: "On-device generation failed"
    }

    /**
     * The status comes from the first match in this order: downloading, ready, recorded error,
     * then "error" or "missing". The "installed", "downloads" and "downloadErrors" fields are
     * present in every case.
     */
    private fun statusMap(): WritableMap {
        migrateLegacyMetaIfNeeded()
        val map = Arguments.createMap()
        map.putArray("installed", installedArray())
        putDownloadFields(map)

        // A snapshot of ConcurrentHashMap entries, whose order is not insertion order. With
        // several downloads, which one is reported here is not fixed; all of them appear in
        // "downloads".
        val downloads = activeDownloads.entries.toList()
        if (downloads.isNotEmpty()) {
            val first = downloads[0]
            map.putString("status", "downloading")
            map.putDouble("progress", first.value.progress.get())
            map.putDouble("bytesOnDisk", selectedBytesOnDisk().toDouble())
            putSelectedFields(map)
            map.putString("downloadingModelId", first.key)
            map.putNull("error")
            return map
        }

        val ready = selectedReadyEntry()
        if (ready != null) {
            val filename = ready.optString("filename", "model.bin")
            val target = resolveModelFile(filename)
            val minBytes = ready.optLong("minBytes", 100_000_000L)
            // A selected row whose file is missing or too small falls through to the error checks
            // below.
            if (target != null && target.exists() && target.length() >= minBytes) {
                map.putString("status", "ready")
                map.putDouble("progress", 1.0)
                map.putDouble("bytesOnDisk", target.length().toDouble())
                putSelectedFields(map)
                map.putNull("downloadingModelId")
                map.putNull("error")
                return map
            }
        }

        val error = downloadErrors.values.firstOrNull()
        if (error != null) {
            map.putString("status", "error")
            map.putString("error", error)
            map.putDouble("progress", 0.0)
            map.putDouble("bytesOnDisk", selectedBytesOnDisk().toDouble())
            putSelectedFields(map)
            map.putNull("downloadingModelId")
            return map
        }

        // Rows exist but nothing usable is selected, so the status is "error". With no rows at
        // all, it is "missing".
        val hasRows = installedObject().length() > 0
        map.putString("status", if (hasRows) "error" else "missing")
        map.putDouble("progress", 0.0)
        map.putDouble("bytesOnDisk", selectedBytesOnDisk().toDouble())
        putSelectedFields(map)
        map.putNull("downloadingModelId")
        // The message is added only when no ready row is selected. A selected row whose file is
        // gone gets status "error" with a null error.
        if (hasRows && ready == null) {
            map.putString("error", "Select an installed model to use for Phone AI.")
        } else {
            map.putNull("error")
        }
        return map
    }

    /**
     * Each running job adds a modelId and progress row. Errors become an object keyed by modelId.
     */
    private fun putDownloadFields(map: WritableMap) {
        val list = Arguments.createArray()
        for ((id, job) in activeDownloads) {
            val row = Arguments.createMap()
            row.putString("modelId", id)
            row.putDouble("progress", job.progress.get())
            list.pushMap(row)
        }
        map.putArray("downloads", list)
        val errors = Arguments.createMap()
        for ((id, message) in downloadErrors) {
            errors.putString(id, message)
        }
        map.putMap("downloadErrors", errors)
    }

    /** Reports the loaded engine's model, weight size and context tokens. */
    private fun memoryMap(): WritableMap {
        val map = Arguments.createMap()
        val loaded = publishedEngine.get()
        val loadedPath = loaded?.path
        val loadedTokens = loaded?.tokens ?: 0
        if (loadedPath.isNullOrBlank()) {
            map.putBoolean("loaded", false)
            map.putNull("modelId")
            map.putNull("displayName")
            map.putDouble("weightBytes", 0.0)
            map.putInt("contextTokens", 0)
            return map
        }

        // The weight size is the model file's length on disk, or 0 if the file is gone.
        val weightBytes = File(loadedPath).let { if (it.exists()) it.length() else 0L }
        val installed = installedObject()
        var matchedId: String? = null
        var matchedName: String? = null
        // The loaded path is matched back to an installed row by resolving each row's filename;
        // the first match wins.
        val keys = installed.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val row = installed.optJSONObject(key) ?: continue
            val filename = row.optString("filename", "")
            val path = resolveModelFile(filename)?.absolutePath ?: continue
            if (path == File(loadedPath).absolutePath) {
                matchedId = row.optString("modelId", key)
                matchedName = row.optString("displayName", key)
                break
            }
        }

        map.putBoolean("loaded", true)
        if (!matchedId.isNullOrBlank()) {
            map.putString("modelId", matchedId)
        } else {
            map.putNull("modelId")
        }
        map.putString(
            "displayName",
            matchedName?.takeIf { it.isNotBlank() } ?: File(loadedPath).name,
        )
        map.putDouble("weightBytes", weightBytes.toDouble())
        map.putInt("contextTokens", loadedTokens)
        return map
    }

    /**
     * The selected row is reported even when it is not ready, such as during its first download.
     */
    private fun putSelectedFields(map: WritableMap) {
        val meta = readMeta()
        val selectedId = meta?.optString("selectedModelId", "")?.takeIf { it.isNotBlank() }
        val row = selectedId?.let { installedEntry(it) }
        if (row != null) {
            map.putString("modelId", row.optString("modelId"))
            map.putString("displayName", row.optString("displayName"))
        } else {
            map.putNull("modelId")
            map.putNull("displayName")
        }
    }

    /**
     * One entry per installed row, in the order the JSON keys iterator yields them.
     */
    private fun installedArray(): WritableArray {
        val arr = Arguments.createArray()
        val obj = installedObject()
        val keys = obj.keys()
        while (keys.hasNext()) {
            val id = keys.next()
            val row = obj.optJSONObject(id) ?: continue
            val map = Arguments.createMap()
            map.putString("modelId", row.optString("modelId", id))
            map.putString("displayName", row.optString("displayName", id))
            map.putString("filename", row.optString("filename", ""))
            val filename = row.optString("filename", "")
            val file = if (filename.isNotBlank()) resolveModelFile(filename) else null
            // The live file size takes priority over the stored bytesOnDisk, which is used only
            // when the file is absent.
            val bytes = when {
                file != null && file.exists() -> file.length()
                else -> row.optLong("bytesOnDisk", 0L)
            }
            map.putDouble("bytesOnDisk", bytes.toDouble())
            // A row counts as ready only if it is flagged ready and its file exists now.
            val ready = row.optBoolean("ready", false) && file != null && file.exists()
            map.putBoolean("ready", ready)
            arr.pushMap(map)
        }
        return arr
    }

    private fun modelDir(): File = File(reactContext.filesDir, "local-ai")

    private fun metaFile(): File = File(modelDir(), "meta.json")

    /**
     * A new JSONObject is parsed on every call. A malformed file makes the constructor throw
     * JSONException, which reaches the caller.
     */
    private fun readMeta(): JSONObject? {
        synchronized(metaLock) {
            val file = metaFile()
            if (!file.exists()) return null
            return JSONObject(file.readText())
        }
    }

    /**
     * Writes the whole file in one pass, creating the dir first if it is missing.
     */
    private fun writeMeta(json: JSONObject) {
        synchronized(metaLock) {
            modelDir().mkdirs()
            metaFile().writeText(json.toString())
        }
    }

    private fun clearMeta() {
        synchronized(metaLock) {
            metaFile().takeIf { it.exists() }?.delete()
        }
    }

    /**
     * Converts an older flat layout into one installed row keyed by its modelId and selects that
     * row. It runs on each status and metadata read path, and does nothing once "installed" exists
     * or when "modelId" is absent.
     */
    private fun migrateLegacyMetaIfNeeded() {
        synchronized(metaLock) {
            val meta = readMeta() ?: return
            if (meta.has("installed")) return
            if (!meta.has("modelId")) return
            val modelId = meta.optString("modelId")
            val installed = JSONObject()
            installed.put(
                modelId,
                JSONObject()
                    .put("modelId", modelId)
                    .put("displayName", meta.optString("displayName", modelId))
                    .put("filename", meta.optString("filename", "model.bin"))
                    .put("minBytes", meta.optLong("minBytes", 100_000_000L))
                    .put("ready", meta.optBoolean("ready", false))
                    .put("bytesOnDisk", meta.optLong("bytesOnDisk", 0L)),
            )
            val migrated =
                JSONObject()
                    .put("selectedModelId", modelId)
                    .put("installed", installed)
            writeMeta(migrated)
        }
    }

    /**
     * Returns a freshly parsed copy, so edits to it are not saved unless written back through
     * writeMeta.
     */
    private fun installedObject(): JSONObject {
        migrateLegacyMetaIfNeeded()
        val meta = readMeta() ?: return JSONObject()
        return meta.optJSONObject("installed") ?: JSONObject()
    }

    private fun installedEntry(modelId: String): JSONObject? {
        return installedObject().optJSONObject(modelId)
    }

    /**
     * Checks only the ready flag; callers that need the file must check it themselves.
     */
    private fun selectedReadyEntry(): JSONObject? {
        migrateLegacyMetaIfNeeded()
        val meta = readMeta() ?: return null
        val selectedId = meta.optString("selectedModelId", "").takeIf { it.isNotBlank() } ?: return null
        val row = installedEntry(selectedId) ?: return null
        if (!row.optBoolean("ready", false)) return null
        return row
    }

    /**
     * The row is rebuilt from the arguments alone, so a field not passed is not kept. For example,
     * an earlier maxNumTokens is dropped when maxNumTokens is null.
     */
    private fun upsertInstalled(
        modelId: String,
        displayName: String,
        filename: String,
        minBytes: Long,
        maxNumTokens: Int?,
        ready: Boolean,
        bytesOnDisk: Long,
        selectIfNone: Boolean,
        forceSelect: Boolean = false,
    ) {
        synchronized(metaLock) {
            val meta = readMeta() ?: JSONObject()
            val installed = meta.optJSONObject("installed") ?: JSONObject()
            val row =
                JSONObject()
                    .put("modelId", modelId)
                    .put("displayName", displayName)
                    .put("filename", filename)
                    .put("minBytes", minBytes)
                    .put("ready", ready)
                    .put("bytesOnDisk", bytesOnDisk)
            if (maxNumTokens != null && maxNumTokens > 0) {
                row.put("maxNumTokens", maxNumTokens)
            }
            installed.put(modelId, row)
            meta.put("installed", installed)
            val selectedId = meta.optString("selectedModelId", "")
            // forceSelect overrides any current selection. selectIfNone fills the selection only
            // when it is blank.
            when {
                forceSelect -> meta.put("selectedModelId", modelId)
                selectIfNone && selectedId.isBlank() -> meta.put("selectedModelId", modelId)
            }
            writeMeta(meta)
        }
    }

    /**
     * Returns null unless the selected ready row holds a positive maxNumTokens.
     */
    private fun maxNumTokensForSelected(): Int? {
        val row = selectedReadyEntry() ?: return null
        if (!row.has("maxNumTokens")) return null
        return row.optInt("maxNumTokens", 0).takeIf { it > 0 }
    }

    /**
     * Absent, null and non-positive values all give null. For example, 0.9 truncates to 0 and
     * gives null, while 4096.7 gives 4096.
     */
    private fun readPositiveInt(map: ReadableMap, key: String): Int? {
        if (map.hasKey(key) && !map.isNull(key)) {
            val raw = map.getDouble(key).toInt()
            if (raw > 0) return raw
        }
        return null
    }

    /**
     * Writes nothing when meta.json or the row is missing, or when the value is unchanged.
     */
    private fun patchInstalledMaxNumTokens(modelId: String, maxNumTokens: Int) {
        if (maxNumTokens <= 0) return
        synchronized(metaLock) {
            val meta = readMeta() ?: return
            val installed = meta.optJSONObject("installed") ?: return
            val row = installed.optJSONObject(modelId) ?: return
            if (row.optInt("maxNumTokens", 0) == maxNumTokens) return
            row.put("maxNumTokens", maxNumTokens)
            installed.put(modelId, row)
            meta.put("installed", installed)
            writeMeta(meta)
        }
    }

    /**
     * When deleteFile is true, the model file and its partial are removed along with the row. If
     * the removed row was selected, the selection moves to the first ready row the keys iterator
     * yields, or is dropped.
     */
    private fun removeInstalled(modelId: String, deleteFile: Boolean) {
        synchronized(metaLock) {
            val meta = readMeta() ?: return
            val installed = meta.optJSONObject("installed") ?: JSONObject()
            val row = installed.optJSONObject(modelId)
            if (deleteFile && row != null) {
                val filename = row.optString("filename", "")
                if (filename.isNotBlank()) {
                    resolveModelFile(filename)?.takeIf { it.exists() }?.delete()
                    clearPartialFor(filename)
                }
            }
            installed.remove(modelId)
            meta.put("installed", installed)
            if (meta.optString("selectedModelId", "") == modelId) {
                var next: String? = null
                val keys = installed.keys()
                while (keys.hasNext()) {
                    val id = keys.next()
                    val candidate = installed.optJSONObject(id)
                    if (candidate != null && candidate.optBoolean("ready", false)) {
                        next = id
                        break
                    }
                }
                if (next != null) {
                    meta.put("selectedModelId", next)
                } else {
                    meta.remove("selectedModelId")
                }
            }
            // Removing the last row deletes meta.json entirely, selection included.
            if (installed.length() == 0) {
                clearMeta()
            } else {
                writeMeta(meta)
            }
        }
    }

    /**
     * Recursive, so .partial files in sub-folders are removed too.
     */
    private fun clearPartialWalk(dir: File) {
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) clearPartialWalk(file)
            else if (file.name.endsWith(".partial")) file.delete()
        }
    }

    private fun clearPartial() {
        clearPartialWalk(modelDir())
    }

    /**
     * Uses the same sibling naming as startDownload, so it finds that download's partial.
     */
    private fun clearPartialFor(filename: String) {
        val target = resolveModelFile(filename) ?: return
        val partial = File(target.parentFile, "${target.name}.partial")
        if (partial.exists()) partial.delete()
    }

    /** Resolves a relative path under the model dir; rejects "." and ".." segments and backslashes. */
    private fun resolveModelFile(relative: String): File? {
        // Empty segments are dropped, so "/sub//model.bin" resolves to modelDir/sub/model.bin,
        // while "../x" or "a\\b" returns null.
        val parts = relative.split('/').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null
        for (part in parts) {
            if (part == "." || part == ".." || part.contains('\\')) return null
        }
        var file = modelDir()
        for (part in parts) {
            file = File(file, part)
        }
        return file
    }

    /**
     * Every file in the model dir is deleted, including meta.json and models in sub-folders.
     */
    private fun clearModelFiles() {
        modelDir().listFiles()?.forEach { file ->
            file.deleteRecursively()
        }
    }

    /**
     * Falls back to the selected row even when it is not ready. During a download this reports the
     * file at the target path, which is the earlier file if there is one, since new bytes go to
     * the partial.
     */
    private fun selectedBytesOnDisk(): Long {
        val row = selectedReadyEntry() ?: run {
            val meta = readMeta() ?: return 0L
            val id = meta.optString("selectedModelId", "")
            if (id.isBlank()) return 0L
            installedEntry(id) ?: return 0L
        }
        val filename = row.optString("filename", "")
        if (filename.isBlank()) return 0L
        val target = resolveModelFile(filename)
        return if (target != null && target.exists()) target.length() else 0L
    }

    /**
     * On cancel it deletes target and returns normally, so the caller must check job.cancel
     * itself.
     */
    private fun downloadToFile(urlString: String, target: File, authToken: String?, job: ActiveDownload) {
        var currentUrl = urlString
        val firstUrl = URL(urlString)
        var attempts = 0
        // Only redirects count as attempts. An eighth 3xx response in a row ends with "Too many
        // redirects".
        while (attempts < 8) {
            val url = URL(currentUrl)
            val connection =
                (url.openConnection() as HttpURLConnection).apply {
                    // Redirects are followed by hand, so a hop may change protocol, which
                    // automatic following does not do. The Authorization header goes only to hops
                    // with the first URL's protocol and host, so no other host and no downgrade to
                    // plain HTTP sees the token.
                    instanceFollowRedirects = false
                    connectTimeout = 30_000
                    readTimeout = 120_000
                    requestMethod = "GET"
                    setRequestProperty("User-Agent", "ReflectionLocalAi/1.0")
                    setRequestProperty("Accept", "*/*")
                    if (!authToken.isNullOrBlank() && url.protocol == firstUrl.protocol &&
                        url.host.equals(firstUrl.host, ignoreCase = true)
                    ) {
                        setRequestProperty("Authorization", "Bearer $authToken")
                    }
                }
            try {
                val code = connection.responseCode
                // Any 3xx response needs a Location header. Relative locations resolve against the
                // current hop's URL.
                if (code in 300..399) {
                    val location = connection.getHeaderField("Location")
                        ?: throw IllegalStateException("Download redirect missing Location")
                    currentUrl =
                        if (location.startsWith("http")) {
                            location
                        } else {
                            URL(url, location).toString()
                        }
                } else {
                    if (code == 401 || code == 403) {
                        throw IllegalStateException(
                            "Download denied (HTTP $code). If this model is gated, add an auth token.",
                        )
                    }
                    if (code !in 200..299) {
                        throw IllegalStateException("Download HTTP $code")
                    }
                    // An unknown length (-1) becomes 0, which disables both progress updates and
                    // events for this download.
                    val total = connection.contentLengthLong.coerceAtLeast(0)
                    var downloaded = 0L
                    connection.inputStream.buffered().use { input ->
                        FileOutputStream(target).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var lastEmit = 0L
                            // Cancel is checked before each read, so it takes effect within one
                            // buffer.
                            while (!job.cancel.get()) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                if (total > 0) {
                                    // The cap keeps progress at 0.99 or below until startDownload
                                    // confirms the rename.
                                    val fraction = (downloaded.toDouble() / total).coerceIn(0.0, 0.99)
                                    job.progress.set(fraction)
                                    // Emits once more than 262_144 bytes have accrued. With full
                                    // 64 KiB reads, that is every fifth read (327_680 bytes), and
                                    // every read once the fraction hits 0.99.
                                    if (downloaded - lastEmit > 256 * 1024 || fraction >= 0.99) {
                                        lastEmit = downloaded
                                        emitProgress(fraction, job.modelId)
                                    }
                                }
                            }
                        }
                    }
                    if (job.cancel.get()) {
                        target.delete()
                        return
                    }
                    // A 2xx response with no body fails here rather than producing an empty model
                    // file.
                    if (target.length() == 0L) {
                        throw IllegalStateException("Downloaded file was empty")
                    }
                    return
                }
            } finally {
                // Each hop's connection is closed before the next one opens or the method exits.
                connection.disconnect()
            }
            attempts += 1
        }
        throw IllegalStateException("Too many redirects while downloading model")
    }

    /**
     * Posted to the main thread. It is dropped when no React instance is active, such as after a
     * reload.
     */
    private fun emitProgress(progress: Double, modelId: String?) {
        mainHandler.post {
            if (!reactContext.hasActiveReactInstance()) return@post
            val payload = Arguments.createMap()
            payload.putDouble("progress", progress)
            if (modelId != null) {
                payload.putString("modelId", modelId)
            } else {
                payload.putNull("modelId")
            }
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("ReflectionLocalAiProgress", payload)
        }
    }

    /**
     * The JS event emitter calls this and removeListeners. emitProgress sends events whether or
     * not anything is registered.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Intentionally empty.
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Intentionally empty.
    }

    /**
     * Immutable, so one AtomicReference set publishes the path and size together.
     */
    private data class PublishedEngine(val path: String, val tokens: Int)

    /**
     * The three templates are Jinja-style strings, chosen per model by useModelPromptTemplate.
     */
    companion object {
        /**
         * The log tag used by every Log call in this module.
         */
        private const val TAG = "ReflectionLocalAi"

        /** ChatML template for Qwen models. */
        private const val QWEN_CHAT_TEMPLATE =
            "{%- if messages|length > 0 and messages[0].role == 'system' -%}\n" +
                "<|im_start|>system\n{{ messages[0].content }}<|im_end|>\n" +
                "{% endif -%}\n" +
                "{%- for message in messages -%}\n" +
                "{%- if not (loop.first and message.role == 'system') -%}\n" +
                "{%- set role = message.role -%}\n" +
                "{%- if role == 'model' -%}{%- set role = 'assistant' -%}{%- endif -%}\n" +
                "<|im_start|>{{ role }}\n{{ message.content }}<|im_end|>\n" +
                "{% endif -%}\n" +
                "{%- endfor -%}\n" +
                "{%- if add_generation_prompt -%}\n<|im_start|>assistant\n{% endif -%}"

        /** Gemma 3 template; a leading system message merges into the
         * following turn. */
        private const val GEMMA3_CHAT_TEMPLATE =
            "{%- for message in messages -%}\n" +
                "{%- if message.role != 'system' -%}\n" +
                "{%- set role = 'model' if (message.role == 'assistant' or message.role == 'model') else 'user' -%}\n" +
                "{%- if messages[0].role == 'system' and loop.index0 == 1 -%}\n" +
                "<start_of_turn>{{ role }}\n{{ messages[0].content }}\n\n{{ message.content }}<end_of_turn>\n" +
                "{% else -%}\n" +
                "<start_of_turn>{{ role }}\n{{ message.content }}<end_of_turn>\n" +
                "{% endif -%}\n" +
                "{%- endif -%}\n" +
                "{%- endfor -%}\n" +
                "{%- if add_generation_prompt -%}\n<start_of_turn>model\n{% endif -%}"

        /** Gemma 4 template; a leading system or developer message becomes a
         * system turn. */
        private const val GEMMA4_CHAT_TEMPLATE =
            "{%- for message in messages -%}\n" +
                "{%- if loop.first and (message.role == 'system' or message.role == 'developer') -%}\n" +
                "<|turn>system\n{{ message.content }}<turn|>\n" +
                "{% else -%}\n" +
                "{%- set role = 'model' if (message.role == 'assistant' or message.role == 'model') else 'user' -%}\n" +
                "<|turn>{{ role }}\n{{ message.content }}<turn|>\n" +
                "{% endif -%}\n" +
                "{%- endfor -%}\n" +
                "{%- if add_generation_prompt -%}\n<|turn>model\n{% endif -%}"
    }
}
