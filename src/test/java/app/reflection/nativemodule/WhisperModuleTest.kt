/*
 * Exercises the on-device speech module over host command lines, with test inputs that are built
 * in code or made by external tools. Helpers build WAV files, sine bursts and model placeholders,
 * and they call module methods with JSON-array arguments. Others poll the host's output for
 * replies from background calls and extract segment spans from results. Some tests run sox,
 * espeak-ng, opusenc and tar through ProcessBuilder, so those tools must be on the PATH. Paths,
 * transcription, diarization, archives, microphone capture, downloads and voice storage are each
 * checked through resolve or reject lines.
 */
package app.reflection.nativemodule

import android.util.Base64
import com.melvaza.host.Host
import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WhisperModuleTest {
    private lateinit var host: Host
    private lateinit var dir: File
    /**
     * The module's model root, inside the app's files directory.
     */
    private val whisperDir get() = File(host.app.filesDir, "whisper")

    @Before
    fun start() {
        host = Host.start()
        dir = File(host.app.cacheDir, "t").apply { mkdirs() }
    }

    /**
     * Sends the arguments as one JSON array after the method name; a call with no arguments sends
     * "[]".
     */
    private fun call(method: String, vararg args: Any?) = host.run("ReflectionWhisper.$method ${JSONArray(args.toList())}")

    /** The string a call resolved. */
    private fun text(method: String, vararg args: Any?) = JSONArray("[" + call(method, *args).removePrefix("resolve ") + "]").getString(0)

    /** The first line after [from] that starts with [prefix], waiting for it. */
    private fun settled(prefix: String, from: Int = 0): String {
        // Polls up to 3000 times with a 10 ms idle, about 30 s in all. The output list is shared
        // with background calls, so it is read while locked.
        repeat(3000) {
            synchronized(host.output) { host.output.drop(from).firstOrNull { it.startsWith(prefix) } }?.let { return it }
            host.idle(10)
        }
        error("nothing settled as $prefix")
    }

    /** Polls a progress call until it reports more than 0. */
    private fun moving(method: String, vararg args: Any?): Double {
        // Calls the method up to 3000 times, without idling, and returns the first value above 0.
        repeat(3000) { call(method, *args).removePrefix("resolve ").toDouble().let { if (it > 0) return it } }
        error("$method never moved")
    }

    /** 16-bit samples: 0.5 s sine bursts of [hz] starting at [starts] seconds, silence elsewhere. */
    private fun tone(rate: Int, seconds: Double, hz: Double, vararg starts: Double) = ShortArray((rate * seconds).toInt()) { i ->
        val t = i.toDouble() / rate
        // A burst is live for t in [start, start + 0.5), with amplitude 12000 out of the 16-bit
        // range.
        if (starts.any { t >= it && t < it + 0.5 }) (sin(2 * PI * hz * t) * 12000).toInt().toShort() else 0
    }

    private fun pcm(samples: ShortArray) =
        ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { asShortBuffer().put(samples) }.array()

    /**
     * Writes a 16-bit PCM WAV. Any [extra] bytes sit between the fmt and data chunks, so the RIFF
     * size is 36 plus the extra length plus the data length.
     */
    private fun wav(name: String, rate: Int, samples: ShortArray, channels: Int = 1, extra: ByteArray = ByteArray(0)): File {
        val data = pcm(samples)
        val b = ByteBuffer.allocate(44 + extra.size + data.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + extra.size + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort())
            .putShort(16).put(extra).put("data".toByteArray()).putInt(data.size).put(data)
        return File(dir, name).apply { writeBytes(b.array()) }
    }

    /**
     * Runs an external tool inside [dir] and fails the test on a nonzero exit code.
     */
    private fun run(vararg command: String) = assertEquals(0, ProcessBuilder(*command).directory(dir).inheritIO().start().waitFor())

    private fun sox(name: String, format: String, effects: String) =
        File(dir, name).also { run(*("sox -n $format ${it.path} $effects").split(" ").toTypedArray()) }

    /**
     * Creates a zero-filled file of the given size at the path the module reports for that model
     * name.
     */
    private fun model(name: String, bytes: Int) =
        File(text("modelPath", name)).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    /** Start and end of each segment (or turn) of a transcribe/diarize result. */
    private fun spans(json: String) = JSONObject(json).getJSONArray(if (json.contains("\"turns\"")) "turns" else "segments").let { a ->
        (0 until a.length()).flatMap { listOf(a.getJSONObject(it).getDouble("start"), a.getJSONObject(it).getDouble("end")) }.toDoubleArray()
    }

    private fun transcribe(file: File, model: String = "base") = text("transcribe", file.path, model, "en")

    @Test
    fun modelStateFollowsFilesAndPathRules() {
        assertEquals("resolve true", call("runtimeLinked"))
        assertEquals("resolve true", call("sherpaLinked"))
        // Whisper models sit in a nested whisper/ directory with a ggml file name.
        assertEquals(File(whisperDir, "whisper/whisper-ggml-small.bin").path, text("modelPath", "small"))
        assertEquals("reject E_WHISPER Invalid whisper model", call("modelPath", "../base"))
        assertEquals("reject E_WHISPER Invalid model path", call("diarizationPath", "../x"))
        assertEquals("resolve false", call("isAvailable", "small"))
        model("small", 777)
        assertEquals("resolve true", call("isAvailable", "small"))
        // A name that leaves the directory answers false here instead of rejecting.
        assertEquals("resolve false", call("isAvailable", "../small"))
        // The flat name directly under the root still counts as available.
        File(whisperDir, "ggml-tiny.bin").writeBytes(ByteArray(1)) // legacy place
        assertEquals("resolve true", call("isAvailable", "tiny"))

        // Before any transcription, the loaded size is not that of the 777-byte model file.
        assertNotEquals(777, JSONObject(text("loadedMemory")).getInt("whisperBytes"))
        transcribe(wav("a.wav", 16000, tone(16000, 1.5, 440.0, 0.5)), "small")
        val loaded = JSONObject(text("loadedMemory"))
        // After one transcription the small model is reported as loaded, with its file size as
        // bytes and its file name as label.
        assertEquals(listOf(true, 777, "whisper-ggml-small.bin"), listOf("whisperLoaded", "whisperBytes", "whisperLabel").map(loaded::get))

        // The doubled slash is normalised away in the returned path.
        val segmentation = File(text("diarizationPath", "diarization//segmentation.onnx"))
        assertEquals(File(whisperDir, "diarization/segmentation.onnx"), segmentation)
        assertEquals("resolve false", call("diarizationAvailable"))
        segmentation.parentFile!!.mkdirs()
        segmentation.writeText("s")
        // The embedding model is found at the root when it is absent from the diarization
        // directory.
        File(whisperDir, "embedding.onnx").writeText("e") // flat fallback
        assertEquals("resolve true", call("diarizationAvailable"))
        assertEquals("resolve \"\"", call("embeddingModelId"))
        // The id file's text is trimmed, so surrounding spaces and the newline are dropped.
        File(segmentation.parentFile, "embedding.model-id").writeText(" wespeaker-1\n")
        assertEquals("resolve \"wespeaker-1\"", call("embeddingModelId"))

        val parakeet = File(text("parakeetPath", "parakeet/en"))
        assertEquals(File(whisperDir, "parakeet/en"), parakeet)
        assertEquals("reject E_WHISPER Invalid model path", call("parakeetPath", "parakeet/../x"))
        parakeet.mkdirs()
        listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx").forEach { File(parakeet, it).writeText("w") }
        File(parakeet, "tokens.txt").createNewFile()
        // A zero-length tokens.txt does not count as ready, even when all three model files exist.
        assertEquals("resolve false", call("parakeetReady", parakeet.path))
        File(parakeet, "tokens.txt").writeText("a 0")
        assertEquals("resolve true", call("parakeetReady", parakeet.path))
    }

    @Test
    fun transcribeDecodesOggOpusAndWavForms() {
        model("base", 1)
        // 16 kHz PCM after an odd-sized chunk (padded to even).
        val odd = "LIST".toByteArray() + byteArrayOf(3, 0, 0, 0, 1, 2, 3, 0)
        assertArrayEquals(doubleArrayOf(0.5, 1.0), spans(transcribe(wav("pcm.wav", 16000, tone(16000, 1.5, 440.0, 0.5), extra = odd))), 0.0)
        // 0.5 s of sine padded with 0.5 s of silence on each side, so the voiced span is 0.5 to
        // 1.0 s.
        val mulaw = sox("ulaw.wav", "-r 8000 -e u-law", "synth 0.5 sine 440 pad 0.5 0.5")
        assertArrayEquals(doubleArrayOf(0.5, 1.0), spans(transcribe(mulaw)), 0.0)
        // 48 kHz stereo: a burst on the left, then one on the right; both reach the mono mix.
        val left = tone(48000, 2.5, 440.0, 0.5)
        val right = tone(48000, 2.5, 440.0, 1.5)
        // Interleaves the channels left first; if only one channel were read, one of the two spans
        // would be missing.
        val stereo = wav("stereo.wav", 48000, ShortArray(left.size * 2) { if (it % 2 == 0) left[it / 2] else right[it / 2] }, 2)
        assertArrayEquals(doubleArrayOf(0.5, 1.0, 1.5, 2.0), spans(transcribe(stereo)), 0.0)

        // An Ogg Opus clip written by the app's own writer.
        val encoder = OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
        val samples = tone(16000, 1.5, 440.0, 0.5)
        host.run("ReflectionAudioWriter.open [\"c1\",\"opus:16000\"]")
        // Encodes 320 samples per packet, 20 ms at 16 kHz.
        for (at in samples.indices step 320) {
            val packet = ByteArray(1000)
            val size = encoder.encode(samples, at, 320, packet, 0, packet.size)
            host.run("ReflectionAudioWriter.append [\"c1\",\"${Base64.encodeToString(packet, 0, size, Base64.NO_WRAP)}\"]")
        }
        // Closing the clip resolves to JSON that holds the written file's path.
        val clip = JSONObject(host.run("ReflectionAudioWriter.close [\"c1\"]").removePrefix("resolve ")).getString("path")
        val opus = JSONObject(transcribe(File(clip)))
        assertEquals("en", opus.getString("language"))
        // The Opus round trip allows 0.04 s of drift in the span edges.
        assertArrayEquals(doubleArrayOf(0.5, 1.0), spans(opus.toString()), 0.04)
        // Speech that opusenc writes in hybrid (SILK+CELT) mode gives the voiced regions of its WAV.
        run("espeak-ng", "-w", "speech.wav", "Hello there. This is a short test of the voice notes.")
        run("opusenc", "--quiet", "--bitrate", "40", "speech.wav", "speech.opus")
        val speech = spans(transcribe(File(dir, "speech.wav")))
        // The Opus copy must give the same spans as the WAV it came from, within 0.1 s.
        assertArrayEquals(speech, spans(transcribe(File(dir, "speech.opus"))), 0.1)

        // The message holds the path the module would expect for that model name.
        assertEquals("reject E_WHISPER Whisper model not found: ${text("modelPath", "none")}",
            call("transcribe", clip, "none", "en"))
        val notAudio = File(dir, "note.txt").apply { writeText("hello there") }
        val eightBit = sox("u8.wav", "-r 16000 -b 8 -e unsigned", "synth 0.1 sine 440")
        for (file in listOf(notAudio, eightBit)) {
            // Text and 8-bit unsigned WAV are both rejected with the same decode message.
            assertEquals("reject E_WHISPER Could not decode audio for on-device Whisper.", call("transcribe", file.path, "base", "en"))
        }
    }

    @Test
    fun transcribeReportsProgressAndCancels() {
        model("base", 1)
        // 120 s of audio, long enough for progress to be read several times mid-run.
        val long = sox("long.wav", "-r 16000 -b 16", "synth 120 sine 300")
        // The leading & runs the call in the background, so its reply only appears later in the
        // host's output.
        host.run("& ReflectionWhisper.transcribe ${JSONArray(listOf(long.path, "base", "en"))}")
        val first = moving("transcribeProgress")
        host.idle(100)
        val later = call("transcribeProgress").removePrefix("resolve ").toDouble()
        // Progress keeps rising between the two reads and stays below 100 while the run is still
        // going.
        assertTrue("$first < $later < 100", later > first && later < 100)
        assertEquals("resolve true", call("cancelTranscribe"))
        // The background transcription ends in a reject with the cancel message.
        assertEquals("reject E_WHISPER cancelled", settled("reject "))
    }

    @Test
    fun parakeetDiarizeAndEmbedSpeakers() {
        // A low voice, then a high one.
        val low = tone(16000, 2.5, 300.0, 0.5)
        val high = tone(16000, 2.5, 2000.0, 1.5)
        // Sums the two tracks, so the 300 Hz burst at 0.5 s and the 2000 Hz burst at 1.5 s share
        // one channel.
        val talk = wav("talk.wav", 16000, ShortArray(low.size) { (low[it] + high[it]).toShort() })
        val segmentation = File(whisperDir, "diarization/segmentation.onnx")
        // Diarization rejects with the expected segmentation path until that file exists.
        assertEquals("reject E_WHISPER Diarization model not found: $segmentation", call("diarize", talk.path))
        segmentation.parentFile!!.mkdirs()
        segmentation.writeText("s")
        File(segmentation.parentFile, "embedding.onnx").writeText("e")
        val turns = JSONObject(text("diarize", talk.path))
        assertArrayEquals(doubleArrayOf(0.5, 1.0, 1.5, 2.0), spans(turns.toString()), 0.0)
        // The two bursts come back as two turns, labelled speaker 0 and speaker 1.
        assertEquals(listOf(0, 1), (0..1).map { turns.getJSONArray("turns").getJSONObject(it).getInt("speaker") })

        val parakeet = File(text("parakeetPath", "parakeet"))
        // The first missing file named is the encoder.
        assertEquals("reject E_WHISPER Parakeet model file not found: $parakeet/encoder.int8.onnx",
            call("parakeetTranscribe", talk.path, parakeet.path, "de"))
        parakeet.mkdirs()
        listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt").forEach { File(parakeet, it).writeText("w") }
        val said = JSONObject(text("parakeetTranscribe", talk.path, parakeet.path, "de"))
        // The requested language is passed through into the result.
        assertEquals("de", said.getString("language"))
        assertEquals(listOf(0, 1), (0..1).map { said.getJSONArray("segments").getJSONObject(it).getInt("speaker") })

        val voice = JSONArray(text("embedSpeaker", talk.path))
        assertEquals(16, voice.length())
        // The embedding has 16 values, and their squares sum to 1 within 1e-4, so it is a unit
        // vector.
        assertEquals(1.0, (0 until 16).sumOf { voice.getDouble(it) * voice.getDouble(it) }, 1e-4)
    }

    @Test
    fun extractArchiveUnpacksKeptEntries() {
        File(dir, "src/pack/b").mkdirs()
        File(dir, "src/pack/a.txt").writeText("a")
        File(dir, "src/pack/b/c.txt").writeText("c")
        for (kind in listOf("gz", "bz2")) File(dir, kind).mkdirs()
        run("tar", "czf", "gz/m.tar.gz", "-C", "src", "pack")
        run("tar", "cjf", "bz2/m.tar.bz2", "-C", "src", "pack")
        // The second argument keeps only entries under that prefix, and files are unpacked beside
        // the archive.
        assertEquals("resolve true", call("extractArchive", "$dir/gz/m.tar.gz", "pack/b/"))
        assertEquals(listOf(false, true), listOf("a.txt", "b/c.txt").map { File(dir, "gz/pack/$it").exists() })
        // An empty prefix keeps every entry.
        assertEquals("resolve true", call("extractArchive", "$dir/bz2/m.tar.bz2", ""))
        assertEquals("c", File(dir, "bz2/pack/b/c.txt").readText())
        assertTrue(File(dir, "bz2/pack/a.txt").exists())

        // Keeps the first half of a valid gzip archive.
        val damaged = File(dir, "bad.tar.gz").apply { writeBytes(File(dir, "gz/m.tar.gz").readBytes().let { it.copyOf(it.size / 2) }) }
        assertEquals("reject E_WHISPER truncated gzip input", call("extractArchive", damaged.path, ""))
    }

    @Test
    fun recordSpeakerSampleWritesMicAudio() {
        val heard = tone(16000, 3.0, 440.0, 0.2)
        // Makes the host's microphone play the given WAV.
        host.run("host mic ${wav("mic.wav", 16000, heard)}")
        // Samples are recorded for at least a second, not 100 ms (a 100 ms read takes 100 ms).
        val sample = File(text("recordSpeakerSample", 100)).readBytes()
        val header = ByteBuffer.wrap(sample).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(16000, header.getInt(24))
        val data = header.getInt(40)
        // 3200 bytes are 100 ms at 16 kHz with 16-bit mono samples, so the check demands more than
        // three times the requested length. The data size must also match the file minus its
        // 44-byte header.
        assertTrue("$data bytes", data > 3 * 3200 && data == sample.size - 44)
        // The recorded samples are the start of what the microphone played, byte for byte.
        assertArrayEquals(pcm(heard).copyOf(data), sample.copyOfRange(44, sample.size))

        // Output lines before this index belong to the earlier call, so settled searches only
        // after it.
        val mark = host.output.size
        host.run("& ReflectionWhisper.recordSpeakerSample [10000]")
        host.idle(300)
        assertEquals("resolve true", call("stopSpeakerSample"))
        val stopped = File(JSONArray("[" + settled("resolve \"", mark).removePrefix("resolve ") + "]").getString(0))
        // Stopping early gives at least one sample beyond the header, and at most 44 + 32000
        // bytes, which is one second.
        assertTrue(stopped.length() in 45..32044L)
    }

    @Test
    fun downloadsHashesAndFiles() {
        val served = File(dir, "served").apply { mkdirs() }
        val bytes = ByteArray(300_000) { (it * 7).toByte() }
        File(served, "m.bin").writeBytes(bytes)
        host.run("host serve $served")
        val url = host.output.last { it.startsWith("server ") }.removePrefix("server ")
        val dest = File(dir, "models/m.bin").path
        assertEquals("resolve true", call("downloadFile", url + "m.bin", dest))
        // With no download running for that path, progress reads -1.0.
        assertEquals("resolve -1.0", call("downloadProgress", dest))
        assertEquals("resolve 300000.0", call("fileSize", dest))
        val hex = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        // The digest comes back as lowercase hex, the same as the locally computed one.
        assertEquals("resolve \"$hex\"", call("sha256", dest))
        assertEquals("reject E_WHISPER Model download HTTP 404.", call("downloadFile", url + "none.bin", "$dir/none.bin"))

        // The second server passes a rate, so this download is still running when it is cancelled.
        host.run("host serve $served 100000")
        val slowUrl = host.output.last { it.startsWith("server ") }.removePrefix("server ")
        val slow = "$dir/slow.bin"
        host.run("& ReflectionWhisper.downloadFile ${JSONArray(listOf(slowUrl + "m.bin", slow))}")
        assertTrue(moving("downloadProgress", slow) < 1)
        assertEquals("resolve true", call("cancelDownload", slow))
        assertEquals("reject E_WHISPER Download cancelled.", settled("reject E_WHISPER Download c"))
        // Cancelling removes both the target file and its .partial file.
        assertFalse(File(slow).exists() || File("$slow.partial").exists())

        assertEquals("resolve true", call("deleteFile", dest))
        // A missing file reports size 0.0.
        assertEquals("resolve 0.0", call("fileSize", dest))
        // writeText creates the missing parent directory.
        assertEquals("resolve true", call("writeText", "$dir/new/t.txt", "hi"))
        assertEquals("hi", File(dir, "new/t.txt").readText())
    }

    @Test
    fun voicesAndPackagesKeepSafeIds() {
        val ann = """{"id":"v1","name":"Ann"}"""
        val bo = """{"id":"v2","name":"Bo"}"""
        assertEquals("resolve true", call("writeVoice", ann))
        assertEquals("resolve true", call("writeVoice", bo))
        assertEquals(setOf("v1", "v2"), JSONArray(text("listVoices")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") }.toSet() })
        // An id containing a path is rejected with the "missing" message.
        assertEquals("reject E_WHISPER Speaker id is missing.", call("writeVoice", """{"id":"../x"}"""))
        assertEquals("resolve true", call("deleteVoice", "v2"))
        // After one voice is deleted, only Ann's JSON remains, exactly as written.
        assertEquals("[$ann]", text("listVoices"))
        assertEquals("resolve true", call("deleteAllVoices"))
        assertEquals("[]", text("listVoices"))

        assertEquals("resolve true", call("writePackage", """{"id":"p1"}"""))
        assertEquals("[{\"id\":\"p1\"}]", text("listPackages"))
        assertEquals("reject E_WHISPER Package id is missing.", call("writePackage", """{"id":"a/b"}"""))
        // The same id rule applies to deletes, and the same message is returned.
        assertEquals("reject E_WHISPER Package id is missing.", call("deletePackage", "a/b"))
        assertEquals("resolve true", call("deletePackage", "p1"))
        assertEquals("[]", text("listPackages"))
    }
}
