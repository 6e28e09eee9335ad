/*
 * Drives the on-device model module through host command lines, serving model files from a local
 * HTTP server. Tests start a download, poll getStatus until it leaves "downloading", and then
 * assert the stored files, the progress events and the resulting status row. Later tests use a
 * downloaded model to call complete, read memory use and probe context sizes. Each assertion
 * either parses a resolved JSON reply or compares a reject line word for word.
 */
package app.reflection.nativemodule

import com.melvaza.host.Host
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalAiModuleTest {
    private lateinit var host: Host
    private lateinit var served: File
    /**
     * The directory where the module keeps model files and its meta.json.
     */
    private val modelDir get() = File(host.app.filesDir, "local-ai")

    @Before
    fun start() {
        host = Host.start()
        served = File(host.app.cacheDir, "served").apply { mkdirs() }
        // A 600000-byte model file that the local server hands out to the downloads.
        File(served, "m.bin").writeBytes(ByteArray(600_000) { it.toByte() })
    }

    /**
     * Starts the host's file server over the served directory and returns its base URL, read from
     * the last "server " line. Tests that need to catch a download while it is still running pass
     * a rate here.
     */
    private fun serve(rate: String = ""): String {
        host.run("host serve $served $rate")
        return host.output.last { it.startsWith("server ") }.removePrefix("server ")
    }

    private fun call(line: String) = host.run("ReflectionLocalAi.$line")

    /**
     * Parses a reply or event body as JSON after dropping any leading "resolve ".
     */
    private fun json(text: String) = JsonParser.parseString(text.removePrefix("resolve ")).asJsonObject

    private fun result(line: String) = json(call(line))

    private fun status() = result("getStatus []")

    /**
     * Starts a download and blocks, idling 20 ms at a time, until the status is no longer
     * "downloading", then returns that final status.
     */
    private fun download(id: String, url: String, filename: String = "$id.bin", minBytes: Int = 1000): JsonObject {
        call("""startDownload [{"modelId":"$id","displayName":"Model $id","downloadUrl":"$url","filename":"$filename","minBytes":$minBytes}]""")
        while (status()["status"].asString == "downloading") host.idle(20)
        return status()
    }

    /**
     * The progress value of every progress event emitted so far, in order.
     */
    private fun progressEvents() = host.output.filter { it.startsWith("event ReflectionLocalAiProgress ") }
        .map { json(it.substringAfter("Progress "))["progress"].asDouble }

    /**
     * Builds the complete request from an optional system text and role/content pairs, and returns
     * the raw result line, whether it resolved or rejected.
     */
    private fun complete(system: String?, vararg turns: Pair<String, String>): String {
        val messages = JsonArray()
        turns.forEach { messages.add(JsonObject().apply { addProperty("role", it.first); addProperty("content", it.second) }) }
        val request = JsonObject().apply { addProperty("system", system); add("messages", messages) }
        return call("complete [$request]")
    }

    @Test
    fun downloadFollowsRedirectReportsProgressAndIsReady() {
        // The path under redirect/ makes the server answer with a redirect first, so the file must
        // still arrive whole.
        val status = download("a", serve() + "redirect/m.bin")
        assertEquals("ready", status["status"].asString)
        assertEquals("a", status["modelId"].asString)
        assertEquals(600_000L, File(modelDir, "a.bin").length())
        val progress = progressEvents()
        // There is more than one progress event and the values never decrease, ending at exactly
        // 1.0.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { it.first <= it.second })
        assertEquals(1.0, progress.last(), 0.0)
    }

    @Test
    fun gatedDownloadSendsItsTokenToTheFirstHostOnly() {
        // The Authorization header of each request, in arrival order; the server's handler threads
        // append to it, so it is guarded.
        val seen = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                synchronized(seen) { seen.add(it.requestHeaders.getFirst("Authorization")) }
                if (it.requestURI.path == "/gated") {
                    it.responseHeaders.add("Location", "http://localhost:${server.address.port}/m.bin")
                    it.sendResponseHeaders(302, -1)
                } else {
                    it.sendResponseHeaders(200, 600_000)
                    it.responseBody.write(ByteArray(600_000))
                }
            }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/gated"
            call("""startDownload [{"modelId":"g","downloadUrl":"$url","filename":"g.bin","minBytes":1,"authToken":"t"}]""")
            while (status()["status"].asString == "downloading") host.idle(20)
        } finally {
            server.stop(0)
        }
        assertEquals("ready", status()["status"].asString)
        // Only the first request carries the bearer token, and the redirected one carries none.
        assertEquals(listOf("Bearer t", null), seen)
    }

    @Test
    fun downloadFailuresLeaveTheirMessages() {
        val base = serve()
        val error = { url: String, filename: String, minBytes: Int -> download("m", base + url, filename, minBytes)["error"].asString }
        // Each case reuses id "m", and the error text is read from the status after the download
        // fails.
        assertEquals("Downloaded file was only 600000 bytes (need at least 700000).", error("m.bin", "m.bin", 700_000))
        assertEquals("Download denied (HTTP 401). If this model is gated, add an auth token.", error("status/401", "m.bin", 1))
        assertEquals("Invalid model path", error("m.bin", "../escape.bin", 1))
        // Failed downloads leave nothing but meta.json in the model directory.
        assertEquals(listOf("meta.json"), modelDir.list()!!.toList())
    }

    @Test
    fun cancelMidDownloadLeavesNoRowButKeepsAReadyOne() {
        val url = serve("200000") + "m.bin"
        // Starts a download, waits for its first new progress event so it is under way, cancels it
        // and waits for it to settle.
        val cancelMidway = { id: String ->
            val events = progressEvents().size
            call("""startDownload [{"modelId":"$id","downloadUrl":"$url","filename":"$id.bin","minBytes":1}]""")
            while (progressEvents().size == events) host.idle(20)
            assertEquals("resolve true", call("cancelDownload [\"$id\"]"))
            while (status()["status"].asString == "downloading") host.idle(20)
            host.idle(100)
        }
        cancelMidway("c")
        // Cancelling the only download leaves no row, a final progress of 0.0 and an empty
        // directory, without even a meta.json.
        assertEquals("missing", status()["status"].asString)
        assertEquals(0.0, progressEvents().last(), 0.0)
        assertEquals(0, modelDir.list()!!.size)
        download("a", serve() + "m.bin")
        // Re-downloading the already-ready model "a" and cancelling it leaves the earlier ready
        // copy in place and still usable for complete.
        cancelMidway("a")
        assertEquals("a", status()["modelId"].asString)
        assertEquals("ready", status()["status"].asString)
        assertTrue(complete(null, "user" to "hi").startsWith("resolve "))
    }

    @Test
    fun selectionTokensAndDelete() {
        val url = serve() + "m.bin"
        download("a", url)
        // The second model is stored under a subdirectory path, and as the latest download it
        // becomes the selected one.
        download("b", url, "qwen/qwen-tiny.task")
        assertEquals("b", status()["modelId"].asString)
        assertEquals("resolve true", call("setSelectedModel [\"a\"]"))
        // A zero token limit is rejected, and a positive one is accepted.
        assertEquals("reject E_LOCAL_AI maxNumTokens must be positive", call("setModelMaxNumTokens [\"a\", 0]"))
        assertEquals("resolve true", call("setModelMaxNumTokens [\"a\", 2048]"))
        call("deleteModel [\"a\"]")
        // Deleting the selected model falls back to the other installed one, and its file is gone.
        assertEquals("b", status()["modelId"].asString)
        assertTrue(!File(modelDir, "a.bin").exists())
        // With a null id the delete leaves no model, so the status becomes missing and the
        // directory is empty.
        call("deleteModel [null]")
        assertEquals("missing", status()["status"].asString)
        assertEquals(0, modelDir.list()!!.size)
    }

    @Test
    fun completeAnswersFromTheEngine() {
        // Without a ready model, complete rejects with a hint to download one.
        assertTrue(complete(null, "user" to "hi").startsWith("reject E_LOCAL_AI Download and select a Phone AI model"))
        download("a", serve() + "m.bin")
        val reply = json(complete("Be brief.", "user" to "hello there"))
        // The test engine echoes the system text and the last user message joined by " / ".
        assertEquals("Be brief. / hello there", reply["text"].asString)
        assertEquals(4, reply["tokensIn"].asInt)
        assertEquals(5, reply["tokensOut"].asInt)
        // A conversation without any user turn is rejected.
        assertEquals(
            "reject E_LOCAL_AI Phone AI needs a user message to reply to.",
            complete("Be brief.", "assistant" to "hello"),
        )
    }

    @Test
    fun chatTurnsUseSystemMessageDropTrailingTurnsAndKeepTwelve() {
        download("a", serve() + "m.bin")
        // Fourteen turns alternating user and assistant, starting with user.
        val history = (1..14).map { (if (it % 2 == 1) "user" else "assistant") to "turn$it" }
        // A leading system turn and a trailing assistant turn surround the history, and the last
        // user question sits just before that trailing turn.
        val turns = listOf("system" to "Speak plainly") + history + listOf("user" to "last question", "assistant" to "x")
        val reply = json(complete(null, *turns.toTypedArray()))
        // The system turn acts as the system text, and the reply is to the last user question, not
        // to the trailing assistant turn.
        assertEquals("Speak plainly / last question", reply["text"].asString)
        // 2 + 12 + 2 is written so that the twelve kept history turns stand out; the two oldest of
        // the fourteen are left out.
        assertEquals(2 + 12 + 2, reply["tokensIn"].asInt)
    }

    @Test
    fun memoryFollowsTheEngineAndProbes() {
        download("a", serve() + "m.bin")
        // Downloading alone does not load the engine.
        assertEquals(false, result("getMemory []")["loaded"].asBoolean)
        call("""complete [{"messages":[{"role":"user","content":"hi"}],"maxNumTokens":64}]""")
        val memory = result("getMemory []")
        assertEquals("a", memory["modelId"].asString)
        // The reported weight size equals the model file's size on disk.
        assertEquals(600_000.0, memory["weightBytes"].asDouble, 0.0)
        assertEquals(64, memory["contextTokens"].asInt)
        val probe = result("probeContext [\"a\", 32, \"hi\", true]")
        assertTrue(probe["ok"].asBoolean && probe["ms"].asDouble >= 0)
        // A probe reloads the engine with its own context size, so memory now reports 32.
        assertEquals(32, result("getMemory []")["contextTokens"].asInt)
        val tooSmall = result("probeContext [\"a\", 3, \"hi\", true]")
        // A context of 3 is too small for the 5-token input, and the probe reports the engine's
        // error text instead of rejecting.
        assertEquals("Input token ids are too long: 5 >= 3", tooSmall["error"].asString)
        assertEquals("resolve true", call("releaseProbe []"))
        // Releasing the probe unloads the engine entirely.
        assertEquals(false, result("getMemory []")["loaded"].asBoolean)
    }

    @Test
    fun legacyMetaBecomesASelectedInstalledRow() {
        modelDir.mkdirs()
        File(modelDir, "old.bin").writeBytes(ByteArray(2000))
        // A single-model meta.json with a ready flag and no selectedModelId field.
        File(modelDir, "meta.json").writeText(
            """{"modelId":"old","displayName":"Old","filename":"old.bin","minBytes":1000,"ready":true}""",
        )
        val status = status()
        assertEquals("ready", status["status"].asString)
        assertEquals("old", status["modelId"].asString)
        assertEquals("Old", status["displayName"].asString)
        // Reading the status rewrites meta.json so that the migrated model is recorded as
        // selected.
        assertEquals("old", json(File(modelDir, "meta.json").readText())["selectedModelId"].asString)
    }
}
