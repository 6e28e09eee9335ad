/*
 * Bridges a React Native JavaScript layer to a native speech library loaded as localwhisper,
 * covering Whisper and Parakeet transcription, speaker diarization and embedding, archive
 * unpacking, model downloads and small JSON stores for speakers and packages. Audio files are read
 * from disk, decoded from Ogg/Opus or WAV into 16 kHz mono floats by loadPcm16k, and handed to
 * external functions along with model paths resolved under the app's files/whisper directory.
 * Heavy work runs on one single-thread executor, so transcription, diarization, hashing and
 * recording queue behind each other. Downloads run on a separate pool and report progress through
 * a map keyed by destination path. External functions are reached only when the companion object
 * loaded the library; otherwise methods resolve fallback values or reject with E_WHISPER.
 */
package app.reflection.nativemodule

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import io.github.jaredmdobson.concentus.OpusDecoder

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/**
 * Holds no transcription state of its own beyond the download map and the enrollment stop flag;
 * model and audio state lives in the native library and on disk.
 */
class WhisperModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  /**
   * Serializes all native and disk-heavy work, so a second transcribe, diarize or recording waits
   * until the current task finishes rather than running concurrently.
   */
  private val executor = Executors.newSingleThreadExecutor()

  /**
   * Downloads use their own growable pool so several files can stream at once without blocking, or
   * being blocked by, transcription on the single executor.
   */
  private val downloadExecutor = Executors.newCachedThreadPool()

  /**
   * Per-download state shared between the worker thread and the cancel and progress calls; atomics
   * let those calls read and write it from the bridge thread without locks.
   */
  private class FileDownload(
    val cancel: AtomicBoolean = AtomicBoolean(false),
    val progress: AtomicReference<Double> = AtomicReference(0.0),
  )

  /**
   * Active downloads keyed by destination path; an entry exists only while its worker runs, and
   * the worker removes it in its finally block.
   */
  private val fileDownloads = ConcurrentHashMap<String, FileDownload>()

  /**
   * Set by stopSpeakerSample and polled by recordPcm; recordSpeakerSample clears it before
   * queuing, so a stop sent before a recording starts is discarded.
   */
  private val stopEnrollment = AtomicBoolean(false)

  /**
   * Calling any external function when the library failed to load throws UnsatisfiedLinkError,
   * which is why each caller checks libraryLoaded first and relies on && short-circuiting.
   */
  private external fun nativeRuntimeLinked(): Boolean

  /**
   * The name under which JavaScript finds this module in NativeModules.
   */
  override fun getName() = "ReflectionWhisper"

  @ReactMethod
  fun runtimeLinked(promise: Promise) {
    promise.resolve(libraryLoaded && nativeRuntimeLinked())
  }

  @ReactMethod
  fun loadedMemory(promise: Promise) {
    // Without the library, the same JSON shape is returned with everything unloaded, so the
    // JavaScript side can parse one format in both cases.
    if (!libraryLoaded) {
      promise.resolve(
        "{\"whisperLoaded\":false,\"whisperBytes\":0,\"whisperLabel\":\"\"," +
          "\"parakeetLoaded\":false,\"parakeetBytes\":0," +
          "\"speakerLoaded\":false,\"speakerBytes\":0}",
      )
      return
    }
    // Queued on the shared executor, so this answer waits behind any transcription already
    // running.
    executor.execute {
      val json = nativeLoadedMemory()
      promise.resolve(
        if (json.isNullOrBlank()) {
          "{\"whisperLoaded\":false,\"whisperBytes\":0,\"whisperLabel\":\"\"," +
            "\"parakeetLoaded\":false,\"parakeetBytes\":0," +
            "\"speakerLoaded\":false,\"speakerBytes\":0}"
        } else {
          json
        },
      )
    }
  }

  @ReactMethod
  fun isAvailable(model: String, promise: Promise) {
    // An invalid model name makes modelWeight throw; that is reported as not available instead of
    // as a rejection.
    val weight = try {
      modelWeight(model)
    } catch (_: Exception) {
      promise.resolve(false)
      return
    }
    // Requires a non-empty weight file, so a zero-byte file left by a failed download counts as
    // missing.
    promise.resolve(
      libraryLoaded && nativeRuntimeLinked() && weight.exists() && weight.length() > 0,
    )
  }

  // On-device speaker identification runs alongside Whisper only when the
  // local library loaded and both diarization models are present on device.
  @ReactMethod
  fun diarizationAvailable(promise: Promise) {
    // Each lookup can only throw for a malformed path; with these fixed paths the checks below
    // decide the result.
    val segmentation = try {
      diarizationWeight("diarization/segmentation.onnx")
    } catch (_: Exception) {
      promise.resolve(false)
      return
    }
    val embedding = try {
      diarizationWeight("diarization/embedding.onnx")
    } catch (_: Exception) {
      promise.resolve(false)
      return
    }
    promise.resolve(
      libraryLoaded && nativeDiarizationLinked() &&
        segmentation.exists() && embedding.exists(),
    )
  }

  @ReactMethod
  fun embeddingModelId(promise: Promise) {
    // Returns an empty string when the id file is absent, and trims a trailing newline from the
    // stored text.
    val file = try {
      diarizationWeight("diarization/embedding.model-id")
    } catch (_: Exception) {
      promise.resolve("")
      return
    }
    promise.resolve(if (file.exists()) file.readText().trim() else "")
  }

  @ReactMethod
  fun modelPath(model: String, promise: Promise) {
    try {
      // Gives the preferred model location even when the file does not exist yet, so it can serve
      // as a download destination; names with slashes, backslashes or ".." are rejected.
      promise.resolve(modelFile(model).absolutePath)
    } catch (error: Exception) {
      promise.reject("E_WHISPER", error.message, error)
    }
  }

  @ReactMethod
  fun diarizationPath(filename: String, promise: Promise) {
    try {
      // Resolved through relativeFile, so "." and ".." segments and backslashes reject the promise
      // instead of escaping the Whisper directory.
      promise.resolve(whisperFile(filename).absolutePath)
    } catch (error: Exception) {
      promise.reject("E_WHISPER", error.message, error)
    }
  }

  // Parakeet and diarization gate on the same native runtime.
  @ReactMethod
  fun sherpaLinked(promise: Promise) {
    promise.resolve(libraryLoaded && nativeDiarizationLinked())
  }

  @ReactMethod
  fun parakeetPath(relative: String, promise: Promise) {
    try {
      promise.resolve(whisperFile(relative).absolutePath)
    } catch (error: Exception) {
      promise.reject("E_WHISPER", error.message, error)
    }
  }

  @ReactMethod
  fun parakeetReady(directory: String, promise: Promise) {
    if (!libraryLoaded || !nativeDiarizationLinked()) {
      promise.resolve(false)
      return
    }
    // All four files must be regular and non-empty for the model directory to count as ready.
    val parts = arrayOf(
      "encoder.int8.onnx",
      "decoder.int8.onnx",
      "joiner.int8.onnx",
      "tokens.txt",
    )
    val ready = parts.all {
      // The directory is used as given, not resolved under the Whisper directory.
      val file = File(directory, it)
      file.isFile && file.length() > 0
    }
    promise.resolve(ready)
  }

  @ReactMethod
  fun parakeetTranscribe(
    audioPath: String,
    directory: String,
    language: String,
    promise: Promise,
  ) {
    if (!libraryLoaded || !nativeDiarizationLinked()) {
      promise.reject("E_WHISPER", "On-device Parakeet runtime is not linked in this build.")
      return
    }
    // Called on the caller's thread before the task is queued, so the native side is marked busy
    // before the executor picks the work up.
    nativeBeginTranscribe()
    executor.execute {
      var endedInline = false
      try {
        // The diarization weights are passed along with the Parakeet files, so the native call
        // receives the segmentation and embedding paths too.
        val pcm = loadPcm16k(File(audioPath))
        val dir = File(directory)
        val encoder = File(dir, "encoder.int8.onnx").absolutePath
        val decoder = File(dir, "decoder.int8.onnx").absolutePath
        val joiner = File(dir, "joiner.int8.onnx").absolutePath
        val tokens = File(dir, "tokens.txt").absolutePath
        val segmentation = diarizationWeight("diarization/segmentation.onnx").absolutePath
        val embedding = diarizationWeight("diarization/embedding.onnx").absolutePath
        val result = nativeParakeetTranscribe(
          pcm,
          encoder,
          decoder,
          joiner,
          tokens,
          language,
          segmentation,
          embedding,
        )
        // Once the native call has returned, the finally block skips nativeEndTranscribe; it runs
        // there only when an exception left the work before that point.
        endedInline = true
        if (result == null) {
          // A null result means the native side failed; its last error text is used, with a fixed
          // message when that text is blank.
          val detail = nativeLastError()
          promise.reject("E_WHISPER", detail.ifBlank { "On-device Parakeet failed." })
          return@execute
        }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("E_WHISPER", error.message, error)
      } finally {
        if (!endedInline) nativeEndTranscribe()
      }
    }
  }

  // Unpacks the already-downloaded bundle archive natively, keeping only the
  // entries named by `keepSpec`.
  @ReactMethod
  fun extractArchive(archivePath: String, keepSpec: String, promise: Promise) {
    if (!libraryLoaded) {
      promise.reject("E_WHISPER", "On-device archive unpacker is not linked in this build.")
      return
    }
    // Runs on the shared executor, so unpacking waits for any transcription in progress and vice
    // versa.
    executor.execute {
      if (nativeExtractArchive(archivePath, keepSpec)) {
        promise.resolve(true)
      } else {
        val detail = nativeArchiveLastError()
        promise.reject("E_WHISPER", detail.ifBlank { "Could not unpack the model archive." })
      }
    }
  }

  @ReactMethod
  fun transcribe(audioPath: String, model: String, language: String, promise: Promise) {
    if (!libraryLoaded) {
      promise.reject("E_WHISPER", "On-device Whisper runtime is not linked in this build.")
      return
    }
    // Same begin/end pairing as parakeetTranscribe: begin here, and end in the finally block only
    // if the native call never returned.
    nativeBeginTranscribe()
    executor.execute {
      var endedInline = false
      try {
        val pcm = loadPcm16k(File(audioPath))
        // modelWeight prefers the current file name and falls back to the legacy name; if neither
        // exists, the preferred path is still passed to the native call.
        val modelPath = modelWeight(model).absolutePath
        val segmentation = diarizationWeight("diarization/segmentation.onnx").absolutePath
        val embedding = diarizationWeight("diarization/embedding.onnx").absolutePath
        val result = nativeTranscribe(pcm, modelPath, language, segmentation, embedding)
        endedInline = true
        if (result == null) {
          val detail = nativeLastError()
          promise.reject("E_WHISPER", detail.ifBlank { "On-device Whisper failed." })
          return@execute
        }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("E_WHISPER", error.message, error)
      } finally {
        if (!endedInline) nativeEndTranscribe()
      }
    }
  }

  @ReactMethod
  fun transcribeProgress(promise: Promise) {
    if (!libraryLoaded) {
      // Without the library, progress reads as 0 instead of rejecting, so polling code can keep
      // calling it.
      promise.resolve(0)
      return
    }
    promise.resolve(nativeTranscribeProgress())
  }

  @ReactMethod
  fun cancelTranscribe(promise: Promise) {
    // Resolves true whether or not anything was running or the library is present.
    if (libraryLoaded) nativeCancelTranscribe()
    promise.resolve(true)
  }

  @ReactMethod
  fun diarize(audioPath: String, promise: Promise) {
    if (!libraryLoaded || !nativeDiarizationLinked()) {
      // Missing diarization support resolves an empty result rather than rejecting, so
      // transcription flows can go on without speaker turns.
      promise.resolve("{\"ok\":false,\"turns\":[]}")
      return
    }
    executor.execute {
      try {
        val pcm = loadPcm16k(File(audioPath))
        val segmentation = diarizationWeight("diarization/segmentation.onnx").absolutePath
        val embedding = diarizationWeight("diarization/embedding.onnx").absolutePath
        val result = nativeDiarize(pcm, segmentation, embedding)
        if (result == null) {
          val detail = nativeLastError()
          promise.reject("E_WHISPER", detail.ifBlank { "On-device speaker identification failed." })
          return@execute
        }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("E_WHISPER", error.message, error)
      }
    }
  }

  @ReactMethod
  fun embedSpeaker(audioPath: String, promise: Promise) {
    if (!libraryLoaded) {
      promise.reject("E_WHISPER", "Diarization pack is not installed. Download it before adding a speaker.")
      return
    }
    executor.execute {
      try {
        val pcm = loadPcm16k(File(audioPath))
        val segmentation = diarizationWeight("diarization/segmentation.onnx").absolutePath
        val embedding = diarizationWeight("diarization/embedding.onnx").absolutePath
        // Embedding uses the same decoded 16 kHz PCM and both diarization weights as diarize.
        val result = nativeEmbed(pcm, segmentation, embedding)
        if (result == null) {
          val detail = nativeLastError()
          promise.reject("E_WHISPER", detail.ifBlank { "Could not embed this speaker." })
          return@execute
        }
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("E_WHISPER", error.message, error)
      }
    }
  }

  @ReactMethod
  fun recordSpeakerSample(durationMs: Int, promise: Promise) {
    stopEnrollment.set(false)
    executor.execute {
      try {
        // The timestamp in the name gives each recording its own file under the Whisper directory.
        val file = whisperFile("enrollment-${System.currentTimeMillis()}.wav")
        // Durations under one second are raised to 1,000 ms; for example 500 becomes 1,000. The
        // deadline counts from when the task starts, not from when it was queued.
        val pcm = recordPcm(durationMs.coerceAtLeast(1_000))
        file.parentFile?.mkdirs()
        // recordPcm returns little-endian 16-bit mono samples, matching the header wavBytes
        // writes.
        file.writeBytes(wavBytes(pcm, PhoneMicCapture.SAMPLE_RATE))
        promise.resolve(file.absolutePath)
      } catch (error: Exception) {
        promise.reject("E_WHISPER", error.message ?: "Could not record a speaker sample.", error)
      }
    }
  }

  // Stops an in-progress speaker-sample recording. The capture loop notices the
  // flag and keeps whatever audio has been captured so far.
  @ReactMethod
  fun stopSpeakerSample(promise: Promise) {
    stopEnrollment.set(true)
    promise.resolve(true)
  }

  @ReactMethod
  fun deleteFile(path: String, promise: Promise) {
    // Resolves true even when the file is absent or could not be deleted.
    File(path).delete()
    promise.resolve(true)
  }

  @ReactMethod
  fun downloadFile(url: String, destPath: String, promise: Promise) {
    // Fast check for a path already being downloaded; the putIfAbsent below is the atomic guard
    // when two calls race.
    if (fileDownloads.containsKey(destPath)) {
      promise.reject("E_WHISPER", "Download already in progress.")
      return
    }
    val download = FileDownload()
    if (fileDownloads.putIfAbsent(destPath, download) != null) {
      promise.reject("E_WHISPER", "Download already in progress.")
      return
    }
    downloadExecutor.execute {
      try {
        val dest = File(destPath)
        // Bytes go to a sibling .partial file and are renamed into place only after a full,
        // uncancelled read, so dest never holds a truncated download.
        val partial = File("$destPath.partial")
        try {
          partial.parentFile?.mkdirs()
          val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30_000
            readTimeout = 120_000
            instanceFollowRedirects = true
          }
          connection.connect()
          // Redirects are followed first, so this checks the final response; any non-2xx code
          // rejects with that code in the message.
          if (connection.responseCode !in 200..299) {
            connection.disconnect()
            partial.delete()
            promise.reject("E_WHISPER", "Model download HTTP ${connection.responseCode}.")
            return@execute
          }
          // A missing Content-Length reads as -1 and becomes 0, which leaves progress at 0.0 until
          // the finish sets 1.0.
          val total = connection.contentLengthLong.coerceAtLeast(0L)
          connection.inputStream.use { input ->
            partial.outputStream().use { output ->
              val buffer = ByteArray(65_536)
              var written = 0L
              while (true) {
                // Cancellation is checked before every 64 KiB read, so it takes effect within one
                // buffer; the partial file is removed.
                if (download.cancel.get()) {
                  partial.delete()
                  promise.reject("E_WHISPER", "Download cancelled.")
                  return@execute
                }
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                written += read
                if (total > 0) {
                  // Capped at 0.99 so 1.0 appears only after the rename succeeds; for example
                  // 500,000 of 1,000,000 bytes reports 0.5.
                  download.progress.set((written.toDouble() / total).coerceIn(0.0, 0.99))
                }
              }
            }
          }
          connection.disconnect()
          // Catches a cancel that arrived during the final read, after the loop's own check.
          if (download.cancel.get()) {
            partial.delete()
            promise.reject("E_WHISPER", "Download cancelled.")
            return@execute
          }
          if (dest.exists()) dest.delete()
          // renameTo can fail, for example across file systems; copying then deleting gives the
          // same end state.
          if (!partial.renameTo(dest)) {
            partial.copyTo(dest, overwrite = true)
            partial.delete()
          }
          download.progress.set(1.0)
          promise.resolve(true)
        } catch (error: Exception) {
          partial.delete()
          promise.reject("E_WHISPER", error.message, error)
        }
      } finally {
        // The two-argument remove drops the entry only if it is still this download's object.
        fileDownloads.remove(destPath, download)
      }
    }
  }

  @ReactMethod
  fun cancelDownload(destPath: String?, promise: Promise) {
    // A null or blank path cancels every active download; otherwise only the named one.
    val targets = destPath?.takeIf { it.isNotBlank() }?.let { listOf(it) }
      ?: fileDownloads.keys.toList()
    targets.forEach { fileDownloads[it]?.cancel?.set(true) }
    promise.resolve(true)
  }

  @ReactMethod
  fun downloadProgress(destPath: String, promise: Promise) {
    // Returns -1.0 when no download is active for the path, including after one has finished and
    // removed its entry.
    val progress = fileDownloads[destPath]?.progress?.get() ?: -1.0
    promise.resolve(progress)
  }

  @ReactMethod
  fun fileSize(path: String, promise: Promise) {
    val file = File(path)
    // A missing file reports 0.0, the same as an empty one.
    promise.resolve(if (file.exists()) file.length().toDouble() else 0.0)
  }

  @ReactMethod
  fun sha256(path: String, promise: Promise) {
    executor.execute {
      try {
        val digest = MessageDigest.getInstance("SHA-256")
        File(path).inputStream().use { input ->
          val buffer = ByteArray(65_536)
          while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
          }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        promise.resolve(hex)
      } catch (error: Exception) {
        promise.reject("E_WHISPER", error.message, error)
      }
    }
  }

  @ReactMethod
  fun writeText(path: String, text: String, promise: Promise) {
    try {
      val file = File(path)
      // Creates missing parent directories and replaces any existing content.
      file.parentFile?.mkdirs()
      file.writeText(text)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_WHISPER", error.message, error)
    }
  }

  @ReactMethod
  fun listVoices(promise: Promise) {
    val directory = speakersDirectory()
    if (!directory.exists()) {
      promise.resolve("[]")
      return
    }
    // File contents are joined as raw text into a JSON array without parsing, so each file must
    // already hold one valid JSON value for the result to parse.
    val items = directory.listFiles { file -> file.extension == "json" }
      ?.map { it.readText() } ?: emptyList()
    promise.resolve("[" + items.joinToString(",") + "]")
  }

  @ReactMethod
  fun writeVoice(json: String, promise: Promise) {
    try {
      // A missing id key makes getString throw, which the catch turns into a rejection.
      val id = JSONObject(json).getString("id")
      // Limiting the id to letters, digits, underscore and hyphen keeps the file name inside the
      // speakers directory.
      if (!id.matches(Regex("^[A-Za-z0-9_\\-]+$"))) {
        promise.reject("E_WHISPER", "Speaker id is missing.")
        return
      }
      File(speakersDirectory(), "$id.json").writeText(json)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_WHISPER", error.message, error)
    }
  }

  @ReactMethod
  fun deleteVoice(id: String, promise: Promise) {
    File(speakersDirectory(), "$id.json").delete()
    promise.resolve(true)
  }

  @ReactMethod
  fun deleteAllVoices(promise: Promise) {
    // Deletes every file in the speakers directory, not only the .json ones.
    speakersDirectory().listFiles()?.forEach { it.delete() }
    promise.resolve(true)
  }

  // Imported packages live in `files/packages/`, one JSON file per package;
  // the module only moves raw JSON strings.
  @ReactMethod
  fun listPackages(promise: Promise) {
    // packagesDirectory creates the folder, so a first call returns "[]" instead of a null
    // listing.
    val items = packagesDirectory().listFiles { file -> file.extension == "json" }
      ?.map { it.readText() } ?: emptyList()
    promise.resolve("[" + items.joinToString(",") + "]")
  }

  @ReactMethod
  fun writePackage(json: String, promise: Promise) {
    try {
      val id = JSONObject(json).getString("id")
      if (!id.matches(Regex("^[A-Za-z0-9_\\-]+$"))) {
        promise.reject("E_WHISPER", "Package id is missing.")
        return
      }
      File(packagesDirectory(), "$id.json").writeText(json)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_WHISPER", error.message, error)
    }
  }

  @ReactMethod
  fun deletePackage(id: String, promise: Promise) {
    // Checked before building the path so the id cannot name a file outside the packages
    // directory.
    if (!id.matches(Regex("^[A-Za-z0-9_\\-]+$"))) {
      promise.reject("E_WHISPER", "Package id is missing.")
      return
    }
    File(packagesDirectory(), "$id.json").delete()
    promise.resolve(true)
  }

  private fun whisperDir(): File {
    // Created on every call so callers can write under it without checking; later lookups sit
    // below files/whisper.
    val dir = File(reactContext.filesDir, "whisper")
    dir.mkdirs()
    return dir
  }

  // Resolves a slash-separated relative path under `root`, dropping empty
  // segments and rejecting `.`, `..` and backslashes so the result stays
  // under `root`.
  private fun relativeFile(root: File, relative: String): File {
    // Empty segments from leading, trailing or doubled slashes are dropped; for example
    // "diarization//embedding.onnx" gives whisper/diarization/embedding.onnx.
    val parts = relative.split('/').filter { it.isNotEmpty() }
    if (
      parts.isEmpty() ||
      parts.any { it == "." || it == ".." || it.contains('\\') }
    ) {
      throw IllegalArgumentException("Invalid model path")
    }
    // Each segment is appended in turn, so "a/b" becomes File(File(root, "a"), "b").
    return parts.fold(root) { parent, segment -> File(parent, segment) }
  }

  private fun modelFile(model: String): File {
    require(model.isNotBlank() && !model.contains('/') &&
      !model.contains('\\') && !model.contains("..")) { "Invalid whisper model" }
    // For model "base" this resolves to files/whisper/whisper/whisper-ggml-base.bin, a nested
    // whisper folder under the Whisper directory.
    return relativeFile(whisperDir(), "whisper/whisper-ggml-$model.bin")
  }

  // Falls back to a legacy `ggml-<model>.bin` file directly in the Whisper
  // directory when the current weight is missing or empty.
  private fun modelWeight(model: String): File {
    val path = modelFile(model)
    if (path.exists() && path.length() > 0) return path

    val legacy = File(whisperDir(), "ggml-$model.bin")
    // When neither file is usable, the preferred path is returned so callers see a missing file
    // there rather than an exception.
    return if (legacy.exists() && legacy.length() > 0) legacy else path
  }

  private fun whisperFile(filename: String): File =
    relativeFile(whisperDir(), filename)

  /**
   * Returns the on-disk weight for a diarization path, falling back to the bare
   * file name directly under the Whisper directory.
   */
  private fun diarizationWeight(relative: String): File {
    val path = whisperFile(relative)
    if (path.exists()) return path

    // For "diarization/embedding.onnx" the fallback is files/whisper/embedding.onnx; a bare name
    // has no fallback because flat equals relative.
    val flat = relative.substringAfterLast('/')
    if (flat != relative) {
      val legacy = File(whisperDir(), flat)
      if (legacy.exists()) return legacy
    }
    return path
  }

  private fun speakersDirectory(): File {
    val dir = File(whisperDir(), "speakers")
    dir.mkdirs()
    return dir
  }

  private fun packagesDirectory(): File {
    val dir = File(reactContext.filesDir, "packages")
    dir.mkdirs()
    return dir
  }

  // Reads the clip (Ogg/Opus or RIFF WAV) and converts it to the 16-kHz mono
  // PCM the runtime expects.
  private fun loadPcm16k(file: File): FloatArray {
    // Reads the whole file into memory; the format is chosen from the first four bytes, not the
    // file extension.
    val bytes = file.readBytes()
    // Ogg/Opus
    if (bytes.size >= 4 && bytes.copyOfRange(0, 4).decodeToString() == "OggS") {
      return decodeOpus(bytes)
    }
    // RIFF container
    if (bytes.size < 12 || bytes.copyOfRange(0, 4).decodeToString() != "RIFF") {
      throw IllegalArgumentException("Could not decode audio for on-device Whisper.")
    }
    return decodeWav(bytes)
  }

  // Demuxes the Ogg container and decodes each raw Opus packet with concentus
  // at 48 kHz mono (below 48 kHz concentus decodes hybrid SILK+CELT packets to
  // silence), then resamples to 16 kHz.
  private fun decodeOpus(bytes: ByteArray): FloatArray {
    val demux = OggOpusDemux(bytes)
    val decoder = OpusDecoder(48_000, 1)
    // Max 120 ms of samples at 48 kHz, so any voice-note frame size fits.
    val frameBuffer = ShortArray(5760)
    val pcm = ArrayList<Float>()
    try {
      while (true) {
        val packet = demux.nextPacket() ?: break
        val frames = decoder.decode(packet, 0, packet.size, frameBuffer, 0, frameBuffer.size, false)
        // Dividing by 32,768 maps 16-bit samples into the range [-1, 1).
        for (i in 0 until frames) pcm.add(frameBuffer[i] / 32_768f)
      }
    } finally {
      demux.close()
    }
    // From 48 kHz to 16 kHz the ratio is 3, so every third sample is kept.
    return resample(pcm.toFloatArray(), 48_000, 16_000)
  }

  private fun decodeWav(bytes: ByteArray): FloatArray {
    // These defaults apply when no fmt chunk is found: 16-bit PCM, mono, 16 kHz.
    var format = 1 // PCM
    var channels = 1
    var sampleRate = 16_000
    var bits = 16
    var pcm = ByteArray(0)
    // Chunks start after the 12-byte RIFF header; each chunk has a 4-byte id and a 4-byte
    // little-endian size.
    var offset = 12
    while (offset + 8 <= bytes.size) {
      val id = bytes.copyOfRange(offset, offset + 4).decodeToString()
      val size = ByteBuffer.wrap(bytes, offset + 4, 4)
        .order(ByteOrder.LITTLE_ENDIAN)
        .int
      val body = offset + 8
      // A chunk whose declared size runs past the end stops the walk, keeping whatever fmt and
      // data were already read.
      if (body + size > bytes.size) break
      when (id) {
        "fmt " -> if (size >= 16) {
          val fmt = ByteBuffer.wrap(bytes, body, size).order(ByteOrder.LITTLE_ENDIAN)
          // fmt fields are read in file order: format tag, channels, sample rate, byte rate, block
          // align, bits per sample.
          format = fmt.short.toInt()
          channels = fmt.short.toInt()
          sampleRate = fmt.int
          fmt.int // byte rate
          fmt.short // block align
          bits = fmt.short.toInt()
        }
        "data" -> {
          pcm = bytes.copyOfRange(body, body + size)
        }
      }
      // Odd-sized chunks carry a pad byte; a 15-byte chunk moves the offset to body + 16.
      offset = body + size + (size % 2)
    }
    var samples = when {
      // G.711 μ-law
      format == 7 -> mulawToFloats(pcm)
      // Any other format tag with 16 bits is read as little-endian signed PCM; other widths are
      // rejected.
      bits == 16 -> pcm16ToFloats(pcm)
      else -> throw IllegalArgumentException("Could not decode audio for on-device Whisper.")
    }
    if (channels > 1) samples = downmix(samples, channels)
    // A zero or negative sample rate is left unresampled instead of dividing by it.
    return if (sampleRate == 16_000 || sampleRate <= 0) {
      samples
    } else {
      resample(samples, sampleRate, 16_000)
    }
  }

  private fun pcm16ToFloats(pcm: ByteArray): FloatArray {
    val buffer = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN)
    // A trailing odd byte is ignored, since only whole 2-byte samples are read.
    val out = FloatArray(pcm.size / 2)
    var index = 0
    while (buffer.remaining() >= 2) {
      out[index++] = buffer.short / 32_768f
    }
    return out
  }

  // Expand G.711 μ-law bytes to normalized float PCM.
  private fun mulawToFloats(data: ByteArray): FloatArray {
    val out = FloatArray(data.size)
    for (i in data.indices) {
      // The byte is inverted before decoding; higher bits set by inv() are cleared by the masks
      // below.
      val mu = (data[i].toInt() and 0xFF).inv()
      val sign = mu and 0x80
      val exponent = (mu shr 4) and 0x07
      val mantissa = mu and 0x0F
      // For byte 0x00 the inverted value gives sign set, exponent 7 and mantissa 15: (120 + 132)
      // << 7 = 32,256, minus the 132 bias gives -32,124, about -0.980. Byte 0xFF decodes to 0.
      val magnitude = ((mantissa shl 3) + 0x84) shl exponent
      out[i] = ((if (sign != 0) -(magnitude - 0x84) else magnitude - 0x84)
        .coerceIn(-32768, 32767)) / 32_768f
    }
    return out
  }

  private fun downmix(samples: FloatArray, channels: Int): FloatArray {
    // Samples are interleaved by frame; a trailing partial frame is dropped. Stereo [0.2, 0.4]
    // becomes 0.3.
    val frames = samples.size / channels
    val mono = FloatArray(frames)
    for (frame in 0 until frames) {
      var sum = 0f
      for (channel in 0 until channels) sum += samples[frame * channels + channel]
      mono[frame] = sum / channels
    }
    return mono
  }

  // Linear-interpolation resample from `from` Hz to `to` Hz.
  private fun resample(samples: FloatArray, from: Int, to: Int): FloatArray {
    if (samples.isEmpty()) return samples
    val ratio = from.toDouble() / to
    val outLength = (samples.size / ratio).toInt()
    val out = FloatArray(outLength)
    for (i in 0 until outLength) {
      val source = i * ratio
      // Indices are clamped so the last output point reuses the final sample instead of reading
      // past the end.
      val left = source.toInt().coerceAtMost(samples.size - 1)
      val right = (left + 1).coerceAtMost(samples.size - 1)
      // For 44,100 to 16,000 Hz the ratio is 2.75625; output 1 blends samples 2 and 3 with
      // fraction 0.75625.
      val fraction = (source - left).toFloat()
      out[i] = samples[left] + (samples[right] - samples[left]) * fraction
    }
    return out
  }

  private fun recordPcm(durationMs: Int): ByteArray {
    val mic = try {
      openPhoneMicrophone()
    } catch (error: Exception) {
      throw IllegalStateException("Could not open the microphone.", error)
    }

    val pcm = ByteArrayOutputStream()
    // 1,600 samples is 100 ms at 16 kHz, so the deadline and stop flag are checked about ten times
    // a second.
    val buffer = ShortArray(1_600)
    val bytes = ByteBuffer.allocate(buffer.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    try {
      val deadline = System.currentTimeMillis() + durationMs
      while (System.currentTimeMillis() < deadline && !stopEnrollment.get()) {
        // The lambda lets the read itself end early once stop is requested.
        val read = mic.read16k(buffer, 0, buffer.size) { !stopEnrollment.get() }
        // A zero or negative read ends the capture and keeps what was gathered.
        if (read <= 0) break
        bytes.clear()
        for (index in 0 until read) bytes.putShort(buffer[index])
        pcm.write(bytes.array(), 0, read * 2)
      }
    } finally {
      // Released in finally so the microphone is freed even when a read throws.
      mic.release()
    }
    // This is reached when stop came, or a read returned nothing, before any audio was captured.
    if (pcm.size() == 0) {
      throw IllegalStateException("The microphone did not capture any audio.")
    }
    return pcm.toByteArray()
  }

  private fun wavBytes(pcm: ByteArray, sampleRate: Int): ByteArray {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    header.put("RIFF".toByteArray())
    // The RIFF size counts everything after this field: 36 header bytes plus the data.
    header.putInt(36 + pcm.size)
    header.put("WAVE".toByteArray())
    header.put("fmt ".toByteArray())
    header.putInt(16)
    header.putShort(1)
    header.putShort(1)
    header.putInt(sampleRate)
    // Byte rate is sampleRate × 2 for mono 16-bit audio; at 16,000 Hz that is 32,000, with block
    // align 2.
    header.putInt(sampleRate * 2)
    header.putShort(2)
    header.putShort(16)
    header.put("data".toByteArray())
    header.putInt(pcm.size)
    return header.array() + pcm
  }

  private external fun nativeLoadedMemory(): String?
  private external fun nativeTranscribeProgress(): Int
  private external fun nativeCancelTranscribe()
  private external fun nativeTranscribe(
    pcm: FloatArray,
    modelPath: String,
    language: String,
    segmentationPath: String,
    embeddingPath: String,
  ): String?
  private external fun nativeDiarizationLinked(): Boolean
  private external fun nativeDiarize(
    pcm: FloatArray,
    segmentationPath: String,
    embeddingPath: String,
  ): String?
  private external fun nativeEmbed(
    pcm: FloatArray,
    segmentationPath: String,
    embeddingPath: String,
  ): String?
  private external fun nativeParakeetTranscribe(
    pcm: FloatArray,
    encoderPath: String,
    decoderPath: String,
    joinerPath: String,
    tokensPath: String,
    language: String,
    segmentationPath: String,
    embeddingPath: String,
  ): String?
  private external fun nativeExtractArchive(archivePath: String, keepSpec: String): Boolean
  private external fun nativeArchiveLastError(): String
  private external fun nativeBeginTranscribe()
  private external fun nativeEndTranscribe()
  private external fun nativeLastError(): String

  companion object {
    /**
     * Set once when the class is first loaded; every bridge method reads it before touching an
     * external function.
     */
    private var libraryLoaded = false

    init {
      try {
        System.loadLibrary("localwhisper")
        libraryLoaded = true
      } catch (_: UnsatisfiedLinkError) {
        libraryLoaded = false
      }
    }
  }
}
