// Stand-in for LiteRT-LM's native engine (the JNI layer `com.google.ai.edge.litertlm.LiteRtLmJni`,
// Android-only native code). Engines open a model file path (missing file fails as a real engine
// would); conversations keep the system text and history they were given; a reply is computed from
// the system text and the last user message, cut to maxOutputToken words. Tokens are counted as
// whitespace-separated words: prefill = the whole conversation so far, decode = the reply.
package com.melvaza.host

import com.google.ai.edge.litertlm.BenchmarkInfo
import com.google.ai.edge.litertlm.LiteRtLmJniException
import com.google.ai.edge.litertlm.NoRepeatNgramConfig
import com.google.ai.edge.litertlm.RepetitionPenaltyConfig
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ThinkingConfig
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Engine and conversation states sit in companion-level maps keyed by handles from one shared
 * counter starting at 1, so all shadow instances see the same handles and an engine never shares a
 * number with a conversation. A conversation keeps its engine's state itself, so deleting the
 * engine leaves that conversation usable. Deleting an unknown handle does nothing, while sending
 * to or benchmarking an unknown conversation, or creating a conversation on an unknown engine,
 * throws LiteRtLmJniException.
 */
@Implements(className = "com.google.ai.edge.litertlm.LiteRtLmJni")
class ShadowLiteRtLmJni {
    private class EngineState(val maxNumTokens: Int, val benchmark: Boolean)

    private class ConversationState(val engine: EngineState, val maxOutputToken: Int) {
        var system = ""
        val turns = mutableListOf<String>()
        var prefill = 0
        var decode = 0
    }

    @Implementation
    fun nativeCreateEngine(
        modelPath: String?, backend: String?, visionBackend: String?, audioBackend: String?,
        maxNumTokens: Int, maxNumImages: Int, cacheDir: String?, enableBenchmark: Boolean,
        enableSpeculativeDecoding: Boolean?, mainNpuNativeLibraryDir: String?, visionNpuNativeLibraryDir: String?,
        audioNpuNativeLibraryDir: String?, mainBackendNumThreads: Int, audioBackendNumThreads: Int,
        maxVisionTokensPerImage: Int, activationDataType: Int, enableYnnpack: Boolean?, speculativeDecodingMode: Int?,
    ): Long {
        val file = File(modelPath.orEmpty())
        if (!file.isFile) throw LiteRtLmJniException("Failed to create engine: NOT_FOUND: $modelPath")
        return put(engines, EngineState(maxNumTokens, enableBenchmark))
    }

    @Implementation
    fun nativeDeleteEngine(handle: Long) {
        engines.remove(handle)
    }

    @Implementation
    fun nativeCreateConversation(
        engineHandle: Long, sampler: SamplerConfig?, messagesJson: String?, toolsJson: String?,
        channelsJson: String?, extraContext: String?, constrained: Boolean, filterChannels: Boolean?,
        template: String?, loraPath: String?, audioLoraPath: String?, prefillPreface: Boolean,
        maxOutputToken: Int, thinking: ThinkingConfig?, responseFormat: Boolean, speculative: Boolean?,
        mode: Int?,
    ): Long {
        val engine = engines[engineHandle] ?: throw LiteRtLmJniException("Engine is not alive")
        val conversation = ConversationState(engine, maxOutputToken)
        val messages = JSONArray(messagesJson ?: "[]")
        for (i in 0 until messages.length()) {
            val message = messages.getJSONObject(i)
            if (message.optString("role") == "system") conversation.system = textOf(message)
            else conversation.turns.add(textOf(message))
        }
        return put(conversations, conversation)
    }

    @Implementation
    fun nativeDeleteConversation(handle: Long) {
        conversations.remove(handle)
    }

    @Implementation
    fun nativeSendMessage(
        handle: Long, messageJson: String?, extraContext: String?, visualTokenBudget: Int?,
        penalty: RepetitionPenaltyConfig?, ngram: NoRepeatNgramConfig?, suppress: IntArray?,
        maxOutputTokens: Int, thinking: ThinkingConfig?, constraintType: Int, constraintString: String?,
    ): String {
        val c = conversations[handle] ?: throw LiteRtLmJniException("Conversation is not alive")
        val user = textOf(JSONObject(messageJson ?: "{}"))
        c.turns.add(user)
        val prefill = (listOf(c.system) + c.turns).sumOf { words(it).size }
        if (c.engine.maxNumTokens in 1 until prefill) {
            throw LiteRtLmJniException("Input token ids are too long: $prefill >= ${c.engine.maxNumTokens}")
        }
        var reply = words("${c.system} / $user")
        if (c.maxOutputToken > 0) reply = reply.take(c.maxOutputToken)
        val text = reply.joinToString(" ")
        c.turns.add(text)
        c.prefill = prefill
        c.decode = reply.size
        return JSONObject()
            .put("role", "assistant")
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", text)))
            .toString()
    }

    @Implementation
    fun nativeConversationGetBenchmarkInfo(handle: Long): BenchmarkInfo? {
        val c = conversations[handle] ?: throw LiteRtLmJniException("Conversation is not alive")
        if (!c.engine.benchmark) return null
        return BenchmarkInfo(0.0, 0.0, c.prefill, c.decode, 0.0, 0.0, emptyMap(), c.engine.maxNumTokens)
    }

    private fun textOf(message: JSONObject): String {
        val content = message.optJSONArray("content") ?: return message.optString("content")
        return (0 until content.length()).map { content.getJSONObject(it) }
            .filter { it.optString("type") == "text" }.joinToString("") { it.optString("text") }
    }

    private fun words(text: String) = text.split(Regex("\\s+")).filter { it.isNotEmpty() }

    companion object {
        private val nextHandle = AtomicLong(1)
        private val engines = ConcurrentHashMap<Long, EngineState>()
        private val conversations = ConcurrentHashMap<Long, ConversationState>()

        private fun <T : Any> put(map: MutableMap<Long, T>, value: T): Long =
            nextHandle.getAndIncrement().also { map[it] = value }
    }
}
