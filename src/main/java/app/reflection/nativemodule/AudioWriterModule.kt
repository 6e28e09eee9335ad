/*
 * Records audio segments to disk for a React Native app, and plays, shares and imports audio and
 * JSON files. `open`, `append` and `close` write each segment under `fileLock` in one of three
 * forms: an Ogg Opus stream built by `OggOpusMux`, sealed chunks in an `.enc` file, or a WAV whose
 * header is patched at close. `play` runs on the single-thread `workExecutor`. If a fresh WAV
 * cache exists it plays it through a `MediaPlayer`. Otherwise it decodes the segment into a
 * streaming `AudioTrack` while it plays, then caches the result. `playbackToken` under
 * `playbackLock` marks older sessions as superseded, and `seek` turns a streaming session into a
 * `MediaPlayer` on `seekExecutor`. The companion `shared` field exposes the most recently created
 * instance to other native code.
 */
package app.reflection.nativemodule

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import android.system.Os
import android.util.Base64

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableMap

import io.github.jaredmdobson.concentus.OpusDecoder
import io.github.jaredmdobson.concentus.OpusException

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

import kotlin.math.sqrt

class AudioWriterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Writer state keyed by segment id, guarded by fileLock.
   */
  private val streams = mutableMapOf<String, FileOutputStream>()
  /**
   * Present only for Opus segments. Its presence makes append wrap bytes through the muxer and
   * makes close write the muxer's final bytes.
   */
  private val oggMuxers = mutableMapOf<String, OggOpusMux>()
  /**
   * Running byte total per open segment. For Opus it starts at the header size. For WAV and `.enc`
   * it starts at 0, so it counts appended bytes only, and for `.enc` it counts plain bytes rather
   * than sealed bytes.
   */
  private val byteCounts = mutableMapOf<String, Int>()
  /**
   * Non-Opus ids here are sealed chunk by chunk in append. Opus ids here are encrypted as a whole
   * in closeInternal.
   */
  private val encryptingIds = mutableSetOf<String>()
  /**
   * Ids written as WAV. closeInternal uses membership to tell a WAV that needs its header patched
   * from an `.enc` file.
   */
  private val wavIds = mutableSetOf<String>()
  /**
   * Closed ids. openInternal refuses these until deleteAudio removes the id.
   */
  private val sealedSegmentIds = mutableSetOf<String>()
  private val fileLock = Any()

  /**
   * One thread, so tasks run in order. A streaming play occupies it for the whole decode, so later
   * play, clipAudioForRead and pick-copy tasks queue until that loop returns. Bumping
   * playbackToken makes the loop return early.
   */
  private val workExecutor = Executors.newSingleThreadExecutor()
  /** Seeks run beside workExecutor, whose streaming worker waits paused while a seek is built. */
  private val seekExecutor = Executors.newSingleThreadExecutor()

  /**
   * Holds at most one pending audio pick. The activity-result listener clears it before settling
   * it.
   */
  private var pickAudioPromise: Promise? = null
  private var pickJsonPromise: Promise? = null
  /** Bumps on stop/play so in-flight decode workers can abandon stale sessions. */
  private var playbackToken = 0

  /**
   * Set for cached-file playback or after a seek. play releases both players first, and seek
   * clears streamTrack before installing this.
   */
  private var player: MediaPlayer? = null
  /**
   * Streaming workers compare this field by identity with their own track. A mismatch means a seek
   * or release replaced it, and the worker stops writing.
   */
  private var streamTrack: AudioTrack? = null
  private var streamSegmentId: String? = null
  private var streamDecodeDone = false
  private var streamPaused = false
  /**
   * Count of 16-bit mono samples written to the track in this session. Reported positions are
   * capped at this count.
   */
  private var streamSamplesDecoded = 0L
  /**
   * getPlaybackStatus computes played samples as this offset plus (track head minus
   * streamHeadBaseline). Every shown path resets both fields to 0.
   */
  private var streamPlayOffsetSamples = 0L
  private var streamHeadBaseline = 0L
  /**
   * Set from the worker thread outside playbackLock, hence the atomic holder.
   */
  private val streamLevel = AtomicReference(0.0)
  private val playbackLock = Any()
  /**
   * Replaced by a new array on each flush rather than mutated, so a reader holding the lock sees
   * one consistent snapshot. seek also copies it before leaving the lock.
   */
  private var streamPcm = ByteArray(0)
  /**
   * Not reset by releasePlayersLocked. It keeps the last session's rate until the next stream
   * starts.
   */
  private var streamSampleRate = 16000
  // PCM of the playing file, used for the waveform and level meter.
  private var meterPcm = ByteArray(0)
  /**
   * A value of 0 means no meter data. levelAtPlayhead returns 0.0 for a rate of 0 or less.
   */
  private var meterSampleRate = 0

  init {
    // Each new instance replaces the companion reference, for example after a JS reload.
    shared = this
    // One listener per instance. It routes both pick request codes.
    reactContext.addActivityEventListener(pickResultListener())
  }

  /**
   * The name under which JS code reaches this module.
   */
  override fun getName(): String = "ReflectionAudioWriter"

  /** On teardown, such as a JS reload, playback stops and the executor threads end. */
  override fun invalidate() {
    // Bumping the token before releasing makes any running decode loop see its session as stale
    // and exit.
    synchronized(playbackLock) {
      playbackToken++
      releasePlayersLocked()
    }
    // shutdownNow interrupts the workers. A flush loop sleeping while paused catches the interrupt
    // and returns.
    workExecutor.shutdownNow()
    seekExecutor.shutdownNow()
    super.invalidate()
  }

  @ReactMethod
  fun open(segmentId: String, codec: String, promise: Promise) {
    // The promise resolves with the absolute path of the file being written.
    try {
      promise.resolve(openInternal(segmentId, codec))
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  @ReactMethod
  fun append(segmentId: String, base64Chunk: String, promise: Promise) {
    try {
      // Malformed Base64 throws here and becomes an E_AUDIO rejection. The resolved value is the
      // running byte count after this chunk.
      val bytes = Base64.decode(base64Chunk, Base64.DEFAULT)
      promise.resolve(appendBytesInternal(segmentId, bytes))
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  @ReactMethod
  fun close(segmentId: String, promise: Promise) {
    try {
      // byteLength is the on-disk file length, headers included, which can differ from byteCount.
      val (path, byteLength) = closeInternal(segmentId)
      promise.resolve(Arguments.createMap().apply {
        putString("path", path)
        putInt("byteLength", byteLength)
      })
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  /**
   * Opens a writer after checking that the id is not sealed. It deletes every earlier file variant
   * and the playable cache for the id, then stores the codec token. An Opus codec always writes a
   * `.opus` file, even when encrypt is true; encryption then happens at close. Otherwise encrypt
   * selects a headerless `.enc` file. Any other case gets a WAV with a zero-length header. Calling
   * it again on an open, unsealed id replaces the map entry for that id.
   */
  fun openInternal(
    segmentId: String,
    codec: String,
    preSkip: Int = 0,
    encrypt: Boolean = false,
  ): String {
    synchronized(fileLock) {
      if (sealedSegmentIds.contains(segmentId)) {
        throw IllegalStateException("Refusing to reopen sealed audio segment $segmentId")
      }
      val dir = ClipFiles.audioDir(reactContext)
      dir.mkdirs()
      // Clears all three variants so storedFile cannot later pick a stale file from an earlier
      // recording of this id.
      ClipFiles.opusFile(reactContext, segmentId).delete()
      ClipFiles.wavFile(reactContext, segmentId).delete()
      ClipFiles.encFile(reactContext, segmentId).delete()
      playableCacheFile(segmentId).delete()
      // The codec token is later read back from the audio dir's `.codec` file by play, seek and
      // listStoredAudio.
      ClipFiles.codecFile(reactContext, segmentId).writeText(codec)
      if (encrypt) {
        encryptingIds.add(segmentId)
      } else {
        encryptingIds.remove(segmentId)
      }
      wavIds.remove(segmentId)
      if (ClipFiles.isOpusCodec(codec)) {
        val file = ClipFiles.opusFile(reactContext, segmentId)
        val meta = parseCodecMeta(codec)
        // The rate comes from the token, so `opus:48000` yields 48000 and a bare `opus` yields
        // 16000. preSkip goes into the header the muxer builds.
        val mux = OggOpusMux(meta.sampleRate, preSkip)
        val headers = mux.headers()
        val stream = FileOutputStream(file)
        stream.write(headers)
        streams[segmentId] = stream
        oggMuxers[segmentId] = mux
        // Starting the count at the header size makes byteCount include the Ogg headers.
        byteCounts[segmentId] = headers.size
        return file.absolutePath
      }
      if (encrypt) {
        val file = ClipFiles.encFile(reactContext, segmentId)
        streams[segmentId] = FileOutputStream(file)
        byteCounts[segmentId] = 0
        return file.absolutePath
      }
      val file = ClipFiles.wavFile(reactContext, segmentId)
      val stream = FileOutputStream(file)
      // The data length is written as 0 here. closeInternal patches it once the final size is
      // known.
      stream.write(
        ClipFiles.wavHeader(
          ClipFiles.encodingOf(codec),
          ClipFiles.sampleRateOf(codec),
          0,
        ),
      )
      streams[segmentId] = stream
      wavIds.add(segmentId)
      byteCounts[segmentId] = 0
      return file.absolutePath
    }
  }

  /**
   * Throws when the id has no open stream, which includes after close or delete. For Opus, the
   * returned total grows by the size of the muxed bytes rather than the packet size.
   */
  fun appendBytesInternal(segmentId: String, plain: ByteArray): Int {
    synchronized(fileLock) {
      val stream = streams[segmentId] ?: throw IllegalStateException("Audio file is not open")
      val muxer = oggMuxers[segmentId]
      return if (muxer == null) {
        if (encryptingIds.contains(segmentId)) {
          // The count below adds plain.size, so a 640-byte chunk adds 640 whatever the sealed
          // envelope's size is.
          ClipFiles.writeSealedChunk(stream, plain)
        } else {
          stream.write(plain)
        }
        val next = (byteCounts[segmentId] ?: 0) + plain.size
        byteCounts[segmentId] = next
        next
      } else {
        // The muxer turns one Opus packet into Ogg bytes. Only those bytes reach the file and the
        // count.
        val page = muxer.packet(plain)
        stream.write(page)
        val next = (byteCounts[segmentId] ?: 0) + page.size
        byteCounts[segmentId] = next
        next
      }
    }
  }

  /**
   * Seals the id first, so even a failure later in this method leaves it unreopenable. Opus
   * writers write the muxer's end bytes, close, and optionally encrypt the whole clip into the
   * file that encryptOpusClip returns. WAV writers get their header patched. An id in neither the
   * muxer map nor wavIds resolves to the `.enc` path, including an id that was never opened.
   */
  fun closeInternal(segmentId: String): Pair<String, Int> {
    synchronized(fileLock) {
      sealedSegmentIds.add(segmentId)
      val encrypted = encryptingIds.remove(segmentId)
      val muxer = oggMuxers.remove(segmentId)
      val file: File =
        if (muxer != null) {
          val eos = muxer.finish()
          streams[segmentId]?.write(eos)
          byteCounts[segmentId] = (byteCounts[segmentId] ?: 0) + eos.size
          // The stream is closed before encryptOpusClip reads the finished Ogg file.
          streams.remove(segmentId)?.close()
          muxer.close()
          if (encrypted) {
            ClipFiles.encryptOpusClip(reactContext, segmentId)
          } else {
            ClipFiles.opusFile(reactContext, segmentId)
          }
        } else {
          streams.remove(segmentId)?.close()
          if (wavIds.remove(segmentId)) {
            val wavFile = ClipFiles.wavFile(reactContext, segmentId)
            ClipFiles.patchWavHeader(wavFile)
            wavFile
          } else {
            ClipFiles.encFile(reactContext, segmentId)
          }
        }
      // Reports the length of whichever file the branch chose.
      return file.absolutePath to file.length().toInt()
    }
  }

  /**
   * Unknown or deleted ids report 0.
   */
  fun byteCount(segmentId: String): Int = synchronized(fileLock) {
    byteCounts[segmentId] ?: 0
  }

  /**
   * True only between open and close or delete.
   */
  fun isOpen(segmentId: String): Boolean = synchronized(fileLock) {
    streams.containsKey(segmentId)
  }

  /**
   * Returns a readable file path for a stored clip. Encrypted clips are decoded into a temporary
   * file in the STT temp dir.
   *
   * @param encrypted Unused; routing keys off the on-disk `.enc` suffix.
   */
  @Suppress("UNUSED_PARAMETER")
  @ReactMethod
  fun clipAudioForRead(segmentId: String, encrypted: Boolean, promise: Promise) {
    // Runs on workExecutor, so it waits behind any streaming play. Unencrypted clips return their
    // stored path with temporary false. `.enc` clips are decoded into the STT temp dir as
    // `<id>.opus` or `<id>.wav`, which deleteSttTemp or clearSttTemp later remove.
    workExecutor.execute {
      try {
        val storedFile = ClipFiles.storedFile(reactContext, segmentId)
          ?: return@execute promise.reject("E_AUDIO", "Audio file is missing")
        val result = Arguments.createMap()
        if (!storedFile.name.endsWith(".enc")) {
          result.putString("path", storedFile.absolutePath)
          result.putBoolean("temporary", false)
          promise.resolve(result)
          return@execute
        }
        // Without a codec file the token defaults to `pcm:16000`.
        val codec = codecToken(segmentId)
        val tempDir = ClipFiles.sttTempDir(reactContext).apply { mkdirs() }
        val tempFile =
          if (ClipFiles.isOpusCodec(codec)) {
            File(tempDir, "$segmentId.opus").apply {
              // When the Ogg bytes cannot be read, the call rejects instead of writing an empty
              // temp file.
              writeBytes(
                ClipFiles.oggBytes(reactContext, segmentId)?.takeIf { it.isNotEmpty() }
                  ?: throw IllegalStateException("No readable Opus audio for this segment"),
              )
            }
          } else {
            File(tempDir, "$segmentId.wav").apply {
              // Non-Opus encrypted audio is decoded frame by frame and wrapped in a 44-byte WAV
              // header at the codec's rate.
              writeBytes(materializeWav(segmentId))
            }
          }
        result.putString("path", tempFile.absolutePath)
        result.putBoolean("temporary", true)
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("E_AUDIO", error)
      }
    }
  }

  @ReactMethod
  fun deleteSttTemp(segmentId: String, promise: Promise) {
    // Resolves true whether or not either file existed.
    val dir = ClipFiles.sttTempDir(reactContext)
    File(dir, "$segmentId.opus").delete()
    File(dir, "$segmentId.wav").delete()
    promise.resolve(true)
  }

  /**
   * Shares a copy or hard link staged in `audio-share` rather than the stored file. The grant is
   * read-only and is carried on both the send intent and the chooser.
   */
  @ReactMethod
  fun shareFile(path: String, filename: String, promise: Promise) {
    val source = File(path)
    if (!source.exists() || !source.isFile) {
      promise.reject("E_SHARE", "Audio file is missing")
      return
    }

    val activity = reactContext.currentActivity
      ?: return promise.reject("E_SHARE", "Unable to open the share sheet")
    val staged = try {
      stageSharedAudio(source, filename)
    } catch (error: Exception) {
      return promise.reject("E_SHARE", "Unable to share this audio", error)
    }

    val uri = try {
      // The authority string must match a FileProvider configured for the app, or getUriForFile
      // throws and the call rejects.
      FileProvider.getUriForFile(
        reactContext,
        "${reactContext.packageName}.reflection.fileprovider",
        staged,
      )
    } catch (error: Exception) {
      return promise.reject("E_SHARE", "Unable to share this audio", error)
    }
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
      type = mimeForSharedAudio(staged.name)
      putExtra(Intent.EXTRA_STREAM, uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // Putting the URI in ClipData as well as EXTRA_STREAM lets the read grant flag apply to it
      // when the chooser forwards the intent.
      clipData = ClipData.newRawUri(staged.name, uri)
    }
    val chooser = Intent.createChooser(sendIntent, "Share audio").apply {
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // The chooser is started on the UI thread. The promise resolves once it is launched, not when
    // sharing finishes.
    UiThreadUtil.runOnUiThread {
      try {
        activity.startActivity(chooser)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("E_SHARE", error)
      }
    }
  }

  /**
   * Only one audio pick may be pending. The result arrives through pickResultListener, which
   * copies the file into the cache on workExecutor.
   */
  @ReactMethod
  fun pickAudioFile(promise: Promise) {
    if (reactContext.currentActivity == null) {
      promise.reject("E_PICK", "Unable to open the file picker")
      return
    }
    if (pickAudioPromise != null) {
      promise.reject("E_PICK", "A file picker is already open")
      return
    }
    pickAudioPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      putExtra(
        Intent.EXTRA_MIME_TYPES,
        arrayOf("audio/*", "application/ogg"),
      )
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    UiThreadUtil.runOnUiThread {
      try {
        // A false return means no activity could launch the picker, so the pending promise is
        // cleared and rejected.
        if (!reactContext.startActivityForResult(intent, REQUEST_PICK_AUDIO, null)) {
          pickAudioPromise = null
          promise.reject("E_PICK", "Unable to open the file picker")
        }
      } catch (error: Exception) {
        pickAudioPromise = null
        promise.reject("E_PICK", error)
      }
    }
  }

  @ReactMethod
  fun shareJsonFile(json: String, filename: String, promise: Promise) {
    val activity = reactContext.currentActivity
      ?: return promise.reject("E_SHARE", "Unable to open the share sheet")
    val uri = try {
      val dir = File(reactContext.cacheDir, "json-share").apply { mkdirs() }
      dir.listFiles()?.forEach { it.delete() }
      // File(...).name drops directory parts, then reserved characters become spaces.
      val safeName =
        File(filename).name
          .replace(Regex("[\\\\/:*?\"<>|]"), " ")
          .trim()
          .ifEmpty { "package.json" }
      val file = File(dir, safeName).apply { writeText(json) }
      FileProvider.getUriForFile(
        reactContext,
        "${reactContext.packageName}.reflection.fileprovider",
        file,
      )
    } catch (error: Exception) {
      return promise.reject("E_SHARE", "Unable to share this file", error)
    }
    val send = Intent(Intent.ACTION_SEND).apply {
      type = "application/json"
      putExtra(Intent.EXTRA_STREAM, uri)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      // The ClipData label uses the caller's filename as given, not the cleaned name.
      clipData = ClipData.newRawUri(filename, uri)
    }
    val chooser = Intent.createChooser(send, "Share package").apply {
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    UiThreadUtil.runOnUiThread {
      try {
        activity.startActivity(chooser)
        promise.resolve(true)
      } catch (error: Exception) {
        promise.reject("E_SHARE", error)
      }
    }
  }

  @ReactMethod
  fun pickJsonFile(promise: Promise) {
    if (reactContext.currentActivity == null) {
      promise.reject("E_PICK", "Unable to open the file picker")
      return
    }
    if (pickJsonPromise != null) {
      promise.reject("E_PICK", "A file picker is already open")
      return
    }
    pickJsonPromise = promise
    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "*/*"
      putExtra(
        Intent.EXTRA_MIME_TYPES,
        arrayOf("application/json", "text/plain", "application/octet-stream"),
      )
    }
    UiThreadUtil.runOnUiThread {
      try {
        if (!reactContext.startActivityForResult(intent, REQUEST_PICK_JSON, null)) {
          pickJsonPromise = null
          promise.reject("E_PICK", "Unable to open the file picker")
        }
      } catch (error: Exception) {
        pickJsonPromise = null
        promise.reject("E_PICK", error)
      }
    }
  }

  /**
   * Runs from the activity result. The promise is cleared before any outcome so a new pick can
   * start. The read runs on workExecutor and yields the display name and UTF-8 text.
   */
  private fun onJsonPicked(resultCode: Int, data: Intent?) {
    val promise = pickJsonPromise ?: return
    pickJsonPromise = null
    val uri = data?.data
    if (resultCode != Activity.RESULT_OK || uri == null) {
      promise.reject("E_CANCELLED", "File pick cancelled")
      return
    }
    workExecutor.execute {
      try {
        var displayName = "package.json"
        reactContext.contentResolver
          .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
          ?.use { cursor ->
            if (cursor.moveToFirst()) {
              // Column 0 is DISPLAY_NAME because it is the only column requested. A null name
              // keeps the default `package.json`.
              cursor.getString(0)?.let { displayName = it }
            }
          }
        val bytes =
          reactContext.contentResolver.openInputStream(uri)
            ?.use { input ->
              val output = ByteArrayOutputStream()
              val buffer = ByteArray(16 * 1024)
              while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                output.write(buffer, 0, read)
                // Checked after each read, so a file of exactly 2 MiB passes. One byte more fails,
                // and the IllegalArgumentException message becomes the rejection message.
                require(output.size() <= MAX_JSON_PICK_BYTES) {
                  "That file is too large to be a package"
                }
              }
              output.toByteArray()
            }
            ?: throw IllegalStateException("Unable to read the selected file")
        promise.resolve(
          Arguments.createMap().apply {
            putString("filename", displayName)
            putString("text", bytes.toString(Charsets.UTF_8))
          },
        )
      } catch (error: Exception) {
        promise.reject("E_PICK", error.message ?: "Unable to read the selected file", error)
      }
    }
  }

  @ReactMethod
  fun writeTempBase64(filename: String, base64: String, promise: Promise) {
    try {
      // Only the last path component is used, so `../x/clip.wav` writes `clip.wav` in the cache
      // dir, replacing any file of that name.
      val name = File(filename).name
      val output = File(reactContext.cacheDir, name)
      output.writeBytes(Base64.decode(base64, Base64.DEFAULT))
      promise.resolve(output.absolutePath)
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  @ReactMethod
  fun deleteAudio(segmentId: String, promise: Promise) {
    try {
      synchronized(fileLock) {
        oggMuxers.remove(segmentId)?.close()
        streams.remove(segmentId)?.close()
        sealedSegmentIds.remove(segmentId)
      }
      synchronized(fileLock) {
        encryptingIds.remove(segmentId)
        wavIds.remove(segmentId)
      }
      ClipFiles.encFile(reactContext, segmentId).delete()
      ClipFiles.opusFile(reactContext, segmentId).delete()
      ClipFiles.wavFile(reactContext, segmentId).delete()
      metaFile(segmentId).delete()
      playableCacheFile(segmentId).delete()
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  @ReactMethod
  fun clearSttTemp(keepIds: ReadableArray, promise: Promise) {
    try {
      // Each kept id protects both its `.wav` and `.opus` temp names. Null entries are skipped.
      val keepFiles = buildSet {
        for (index in 0 until keepIds.size()) {
          val id = keepIds.getString(index) ?: continue
          add("$id.wav")
          add("$id.opus")
        }
      }
      var removed = 0
      ClipFiles.sttTempDir(reactContext).listFiles()?.forEach { file ->
        if (file.name !in keepFiles && file.delete()) removed++
      }
      // Also removes cache-dir files matching LEGACY_STT_TEMP. `abc_1.wav` matches, while
      // `x-play.wav`, `playback-seek-3.wav` and `stt-test-…` names do not, because of their
      // hyphens.
      reactContext.cacheDir.listFiles()?.forEach { file ->
        if (file.isFile && LEGACY_STT_TEMP.matches(file.name) && file.name !in keepFiles && file.delete()) {
          removed++
        }
      }
      // Resolves with the number of files actually deleted.
      promise.resolve(removed)
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  @ReactMethod
  fun listStoredAudio(promise: Promise) {
    try {
      val dir = File(reactContext.filesDir, "audio")
      val active = synchronized(fileLock) {
        // Set plus set builds a new set, so it can be read after the lock is released.
        streams.keys + oggMuxers.keys
      }
      val segments = mutableMapOf<String, File>()
      for (file in dir.listFiles().orEmpty()) {
        val suffix =
          listOf(".opus", ".enc", ".wav").firstOrNull { file.name.endsWith(it) } ?: continue
        val id = file.name.removeSuffix(suffix)
        // Skips segments still being written and ids already seen. For example, `x.wav` and
        // `x.enc` produce one entry.
        if (id.isEmpty() || active.contains(id) || segments.containsKey(id)) continue
        ClipFiles.storedFile(reactContext, id)?.let { segments[id] = it }
      }
      val entries = Arguments.createArray()
      for ((id, file) in segments) {
        if (file.length() <= 0) continue
        // The codec comes from the codec file if present. Otherwise a `.opus` file reports `opus`,
        // and anything else reports null.
        val codec =
          metaFile(id).takeIf { it.exists() }?.readText()
            ?: if (file.name.endsWith(".opus")) "opus" else null
        val entry = Arguments.createMap()
        entry.putString("id", id)
        entry.putString("path", file.absolutePath)
        entry.putDouble("byteLength", file.length().toDouble())
        entry.putDouble("modifiedAt", file.lastModified().toDouble())
        if (codec == null) entry.putNull("codec") else entry.putString("codec", codec)
        entries.pushMap(entry)
      }
      promise.resolve(entries)
    } catch (error: Exception) {
      promise.reject("E_AUDIO", error)
    }
  }

  @ReactMethod
  fun play(segmentId: String, promise: Promise) {
    val token = synchronized(playbackLock) {
      releasePlayersLocked()
      ++playbackToken
    }
    workExecutor.execute {
      try {
        val codecToken =
          metaFile(segmentId).takeIf { it.exists() }?.readText() ?: "pcm:16000"
        val meta = parseCodecMeta(codecToken)
        if (meta.encoding == "opus") {
          // A cached WAV is newer than the stored file, so MediaPlayer can play it with seeking
          // and duration.
          freshPlayableCache(segmentId, meta)
            ?.let {
              playCachedFile(it, token, promise)
              return@execute
            }
          // No fresh cache yet: decode the Opus stream in memory while playing.
          streamOpusPlay(segmentId, meta, token, promise)
          return@execute
        }
        freshPlayableCache(segmentId, meta)
          ?.let {
            playCachedFile(it, token, promise)
            return@execute
          }
        streamPlay(segmentId, token, promise)
      } catch (error: Exception) {
        if (token == currentPlaybackToken()) {
          promise.reject("E_AUDIO", error)
        }
      }
    }
  }

  @ReactMethod
  fun pause(promise: Promise) {
    synchronized(playbackLock) {
      player?.pause()
      streamPaused = true
      streamTrack?.pause()
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun resume(promise: Promise) {
    // Reads the players under the lock but starts them outside it. The result is false when
    // nothing is loaded.
    val (mediaPlayer, track) =
      synchronized(playbackLock) {
        val currentPlayer = player
        val currentTrack = streamTrack
        if (currentTrack != null) {
          // Clearing the flag lets a waiting streaming worker resume writing.
          streamPaused = false
        }
        currentPlayer to currentTrack
      }
    when {
      mediaPlayer != null -> {
        mediaPlayer.start()
        promise.resolve(true)
      }
      track != null -> {
        track.play()
        promise.resolve(true)
      }
      else -> promise.resolve(false)
    }
  }

  @ReactMethod
  fun stop(promise: Promise) {
    synchronized(playbackLock) {
      // The bump makes any decode loop exit at its next check.
      playbackToken++
      releasePlayersLocked()
    }
    promise.resolve(true)
  }

  @ReactMethod
  fun seek(positionMs: Int, promise: Promise) {
    val target = positionMs.coerceAtLeast(0)
    synchronized(playbackLock) {
      val mediaPlayer = player
      if (mediaPlayer != null) {
        try {
          val wasPlaying = mediaPlayer.isPlaying
          seekMediaPlayer(mediaPlayer, target, wasPlaying)
          promise.resolve(true)
        } catch (error: Exception) {
          promise.reject("E_AUDIO", error)
        }
        return
      }
      // This first check resolves false quickly when nothing is seekable. The second block checks
      // again because state can change between the two locks.
      if (streamTrack == null || streamSampleRate <= 0) {
        promise.resolve(false)
        return
      }
    }

    val token: Int
    val segmentId: String?
    val wasPlaying: Boolean
    val pcmSnapshot: ByteArray
    val sampleRate: Int
    val decodeDone: Boolean
    synchronized(playbackLock) {
      val track = streamTrack ?: run {
        promise.resolve(false)
        return
      }
      if (streamSampleRate <= 0) {
        promise.resolve(false)
        return
      }
      token = playbackToken
      segmentId = streamSegmentId
      // Whether to resume after the seek. An explicit pause or a track not yet playing counts as
      // not playing.
      wasPlaying = !streamPaused && track.playState == AudioTrack.PLAYSTATE_PLAYING
      pcmSnapshot = streamPcm.copyOf()
      sampleRate = streamSampleRate
      decodeDone = streamDecodeDone
      // Holds the streaming worker in its wait loop so it writes nothing to the track while the
      // seek WAV is built.
      streamPaused = true
      try {
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
          track.pause()
        }
        // Flushing drops audio already queued in the track. The catch ignores a track that is in a
        // bad state.
        track.flush()
      } catch (_: Exception) {
      }
    }

    seekExecutor.execute {
      try {
        if (token != currentPlaybackToken()) {
          promise.resolve(false)
          return@execute
        }
        val wav = materializeSeekWav(segmentId, pcmSnapshot, sampleRate, decodeDone)
        // Null or header-only output means nothing to seek into. The streaming session is unpaused
        // and restarted if it was playing, and the seek resolves false.
        if (wav == null || wav.size <= 44) {
          synchronized(playbackLock) {
            if (playbackToken == token && streamTrack != null) {
              streamPaused = false
              if (wasPlaying) {
                try {
                  streamTrack?.play()
                } catch (_: Exception) {
                }
              }
            }
          }
          promise.resolve(false)
          return@execute
        }
        val tempFile =
          File(reactContext.cacheDir, "playback-seek-$token.wav").apply { writeBytes(wav) }
        val mediaPlayer =
          MediaPlayer().apply {
            setAudioAttributes(mediaAttributes())
            setDataSource(tempFile.absolutePath)
            prepare()
          }
        val previousTrack: AudioTrack?
        synchronized(playbackLock) {
          // A play or stop during prepare supersedes this seek, and the new player is released.
          if (playbackToken != token) {
            mediaPlayer.release()
            promise.resolve(false)
            return@execute
          }
          previousTrack = streamTrack
          // Clearing streamTrack makes the paused worker's identity checks fail, so it returns
          // without writing or settling its promise again.
          streamTrack = null
          streamSegmentId = null
          streamSamplesDecoded = 0L
          streamDecodeDone = true
          streamPcm = ByteArray(0)
          streamPlayOffsetSamples = 0L
          streamHeadBaseline = 0L
          streamLevel.set(0.0)
          streamPaused = false
          // The meter uses the rate in the WAV header, and the snapshot's rate only when the
          // header has none.
          setMeterFromWav(wav, sampleRateForWav(wav, sampleRate))
          player = mediaPlayer
        }
        if (previousTrack != null) {
          try {
            // The old track is released outside the lock, after the swap is visible.
            previousTrack.release()
          } catch (_: Exception) {
          }
        }
        seekMediaPlayer(mediaPlayer, target, wasPlaying)
        promise.resolve(true)
      } catch (error: Exception) {
        if (token == currentPlaybackToken()) {
          promise.reject("E_AUDIO", error)
        } else {
          promise.resolve(false)
        }
      }
    }
  }

  /** Rebuild a full WAV for scrubbing when streaming PCM has not finished decoding. */
  private fun materializeSeekWav(
    sourceId: String?,
    partialPcm: ByteArray,
    partialSampleRate: Int,
    partialDecodeDone: Boolean,
  ): ByteArray? {
    // A known source tries, in order: the fresh cache; the finished streamed PCM, wrapped and
    // cached; a full decode from disk, cached. Without a source, or when decoding yields nothing,
    // it uses the partial PCM snapshot, or null if that is empty. For example, 32000 partial bytes
    // at 16000 Hz give a one-second WAV of 32044 bytes.
    if (sourceId != null) {
      val codecToken =
        metaFile(sourceId).takeIf { it.exists() }?.readText() ?: "pcm:16000"
      val meta = parseCodecMeta(codecToken)
      freshPlayableCache(sourceId, meta)?.let { return it.readBytes() }
      if (partialDecodeDone && partialPcm.isNotEmpty()) {
        return wavWrapped(partialPcm, partialSampleRate).also { bytes ->
          writePlayableCache(sourceId, bytes)
        }
      }
      val pcm =
        if (meta.encoding == "opus") {
          decodeOpusFileToPcm(sourceId, meta)
        } else {
          decodeToPcm(sourceId, meta)
        }
      if (pcm.isNotEmpty()) {
        val wav = wavWrapped(pcm, meta.sampleRate)
        writePlayableCache(sourceId, wav)
        return wav
      }
    }
    if (partialPcm.isEmpty()) {
      return null
    }
    return wavWrapped(partialPcm, partialSampleRate)
  }

  private fun decodeOpusFileToPcm(segmentId: String, codec: CodecMeta): ByteArray {
    // Missing Ogg bytes, or fewer than 16, give empty PCM.
    val opus = ClipFiles.oggBytes(reactContext, segmentId) ?: return ByteArray(0)
    if (opus.size < 16) {
      return ByteArray(0)
    }
    val demux = OggOpusDemux(opus)
    val decoder =
      try {
        // A mono decoder at the codec's rate. Creation failure closes the demuxer before
        // rethrowing.
        OpusDecoder(codec.sampleRate, 1)
      } catch (error: OpusException) {
        demux.close()
        throw IllegalStateException("Failed to create Opus decoder", error)
      }
    // Sized for one 120 ms Opus frame, the largest frame Opus defines. At 16000 Hz that is 1920
    // samples.
    val maxSamples = codec.sampleRate * 120 / 1000
    val pcmOut = ShortArray(maxSamples)
    val out = ByteArrayOutputStream()
    try {
      while (true) {
        val packet = demux.nextPacket() ?: break
        val decoded =
          try {
            decoder.decode(packet, 0, packet.size, pcmOut, 0, maxSamples, false)
          } catch (_: OpusException) {
            continue
          }
        if (decoded <= 0) continue
        // Samples are written as little-endian 16-bit, matching the WAV data wavWrapped expects.
        val buffer = ByteBuffer.allocate(decoded * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until decoded) {
          buffer.putShort(pcmOut[index])
        }
        out.write(buffer.array())
      }
    } finally {
      demux.close()
    }
    return out.toByteArray()
  }

  private fun seekMediaPlayer(mediaPlayer: MediaPlayer, positionMs: Int, resumePlayback: Boolean) {
    // Clamps the target to a known duration, so 9000 ms on a 5000 ms clip seeks to 5000. With
    // resumePlayback, playback starts now and again on seek completion if it has stopped. The
    // one-shot listener removes itself.
    val duration = mediaPlayer.duration.coerceAtLeast(0)
    val target = if (duration > 0) positionMs.coerceAtMost(duration) else positionMs
    if (resumePlayback) {
      mediaPlayer.setOnSeekCompleteListener { mp ->
        mp.setOnSeekCompleteListener(null)
        try {
          if (!mp.isPlaying) {
            mp.start()
          }
        } catch (_: Exception) {
        }
      }
    } else {
      // Clears a listener left by an earlier resuming seek, so a paused seek does not start
      // playback.
      mediaPlayer.setOnSeekCompleteListener(null)
    }
    // The precise SEEK_CLOSEST mode exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      mediaPlayer.seekTo(target.toLong(), MediaPlayer.SEEK_CLOSEST)
    } else {
      mediaPlayer.seekTo(target)
    }
    if (resumePlayback) {
      try {
        mediaPlayer.start()
      } catch (_: Exception) {
      }
    }
  }

  @ReactMethod
  fun getPlaybackWaveform(barCount: Int, promise: Promise) {
    val bars = barCount.coerceIn(8, 128)
    val peaks = synchronized(playbackLock) {
      val source = if (meterPcm.isNotEmpty()) meterPcm else streamPcm
      waveformPeaks(source, bars)
    }
    val out = Arguments.createArray()
    for (peak in peaks) {
      out.pushDouble(peak)
    }
    promise.resolve(out)
  }

  @ReactMethod
  fun getPlaybackStatus(promise: Promise) {
    val result = Arguments.createMap()
    val mediaPlayer: MediaPlayer?
    val track: AudioTrack?
    val sampleRate: Int
    val samplesDecoded: Long
    val decodeDone: Boolean
    val playPaused: Boolean
    val offset: Long
    val headBase: Long
    synchronized(playbackLock) {
      mediaPlayer = player
      track = streamTrack
      sampleRate = streamSampleRate
      samplesDecoded = streamSamplesDecoded
      decodeDone = streamDecodeDone
      playPaused = streamPaused
      offset = streamPlayOffsetSamples
      headBase = streamHeadBaseline
    }

    if (mediaPlayer != null) {
      val duration = mediaPlayer.duration.coerceAtLeast(0)
      val position = mediaPlayer.currentPosition.coerceAtLeast(0)
      // A stopped player within 50 ms of its duration counts as finished.
      if (!mediaPlayer.isPlaying && duration > 0 && position >= duration - 50) {
        synchronized(playbackLock) {
          playbackToken++
          releasePlayersLocked()
        }
        putIdle(result)
        promise.resolve(result)
        return
      }
      val level =
        if (mediaPlayer.isPlaying) {
          synchronized(playbackLock) {
            // Computed under the lock because meterPcm can be replaced by another seek or play.
            levelAtPlayhead(meterPcm, meterSampleRate, position)
          }
        } else {
          0.0
        }
      result.putBoolean("active", true)
      result.putBoolean("playing", mediaPlayer.isPlaying)
      result.putInt("positionMs", position)
      result.putInt("durationMs", duration)
      result.putDouble("level", level)
      promise.resolve(result)
      return
    }

    if (track != null && sampleRate > 0) {
      val head = track.playbackHeadPosition.toLong().coerceAtLeast(0L)
      // Example at 16000 Hz: offset 0, base 0, head 24000 and 40000 decoded samples give 1500 ms.
      // The duration, 2500 ms, is reported only once decoding is done and is 0 until then.
      val played = offset + (head - headBase).coerceAtLeast(0L)
      val playedSamples = played.coerceAtMost(samplesDecoded)
      val positionMs = (playedSamples * 1000L / sampleRate).toInt()
      val durationMs =
        if (decodeDone && samplesDecoded > 0) {
          (samplesDecoded * 1000L / sampleRate).toInt()
        } else {
          0
        }
      // Within 64 samples of the decoded total counts as the end. With 40000 decoded, played 39936
      // or more ends the session.
      val atEnd = decodeDone && samplesDecoded > 0 && played >= samplesDecoded - 64
      if (atEnd) {
        synchronized(playbackLock) {
          playbackToken++
          releasePlayersLocked()
        }
        putIdle(result)
        promise.resolve(result)
        return
      }
      // Reported as playing unless explicitly paused, while the track plays or decoding continues.
      // A buffering gap therefore still shows as playing.
      val underrunPlaying =
        !playPaused &&
          (
            track.playState == AudioTrack.PLAYSTATE_PLAYING ||
              !decodeDone
          )
      val level =
        if (underrunPlaying) {
          synchronized(playbackLock) {
            levelAtPlayhead(streamPcm, sampleRate, positionMs)
          }
        } else {
          0.0
        }
      result.putBoolean("active", true)
      result.putBoolean("playing", underrunPlaying)
      result.putInt("positionMs", positionMs)
      result.putInt("durationMs", durationMs)
      result.putDouble("level", level)
      promise.resolve(result)
      return
    }

    putIdle(result)
    promise.resolve(result)
  }

  /**
   * The idle shape returned when no player is active.
   */
  private fun putIdle(result: WritableMap) {
    result.putBoolean("active", false)
    result.putBoolean("playing", false)
    result.putInt("positionMs", 0)
    result.putInt("durationMs", 0)
    result.putDouble("level", 0.0)
  }

  private fun currentPlaybackToken(): Int = synchronized(playbackLock) { playbackToken }

  /**
   * The caller must hold playbackLock and bump playbackToken itself. Release errors are swallowed,
   * with a second release tried for the track. It deletes seek temp files and resets all stream
   * and meter state except streamSampleRate.
   */
  private fun releasePlayersLocked() {
    try {
      player?.release()
    } catch (_: Exception) {
    }
    player = null
    try {
      streamTrack?.let { track ->
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
          track.pause()
        }
        track.flush()
        track.release()
      }
    } catch (_: Exception) {
      try {
        streamTrack?.release()
      } catch (_: Exception) {
      }
    }
    streamTrack = null
    // Deletes seek WAVs from every earlier session, matched by name prefix.
    reactContext.cacheDir.listFiles()?.forEach { file ->
      if (file.name.startsWith("playback-seek-")) {
        file.delete()
      }
    }
    streamSamplesDecoded = 0L
    streamDecodeDone = false
    streamPaused = false
    streamPcm = ByteArray(0)
    streamPlayOffsetSamples = 0L
    streamHeadBaseline = 0L
    streamSegmentId = null
    meterPcm = ByteArray(0)
    meterSampleRate = 0
    streamLevel.set(0.0)
  }

  /**
   * No plain WAV cache is written for a clip stored as `.enc`.
   */
  private fun writePlayableCache(segmentId: String, wav: ByteArray) {
    val stored = ClipFiles.storedFile(reactContext, segmentId)
    if (stored?.name?.endsWith(".enc") == true) return
    playableCacheFile(segmentId).writeBytes(wav)
  }

  /**
   * Reads little-endian signed 16-bit samples. The low byte is masked and the high byte keeps its
   * sign. Root mean square divided by 32768, clamped to 0..1: constant samples of 16384 give 0.5.
   * A trailing odd byte is ignored.
   */
  private fun pcmRmsLevel(pcm: ByteArray): Double {
    val sampleCount = pcm.size / 2
    if (sampleCount <= 0) return 0.0
    var sum = 0.0
    var index = 0
    while (index + 1 < pcm.size) {
      val sample =
        ((pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)).toShort().toDouble()
      sum += sample * sample
      index += 2
    }
    return (sqrt(sum / sampleCount) / 32768.0).coerceIn(0.0, 1.0)
  }

  /** RMS level of each of [barCount] equal slices of [pcm]. */
  private fun waveformPeaks(pcm: ByteArray, barCount: Int): DoubleArray {
    // Slice bounds are bin*samples/bars, computed in Long to avoid overflow. 10 samples in 4 bars
    // split as 2, 3, 2, 3. Bins left empty when bars outnumber samples stay 0.0.
    val sampleCount = pcm.size / 2
    val peaks = DoubleArray(barCount)
    if (sampleCount <= 0 || barCount <= 0) return peaks
    for (bin in 0 until barCount) {
      val start = (bin.toLong() * sampleCount / barCount).toInt()
      val end = ((bin + 1).toLong() * sampleCount / barCount).toInt().coerceAtMost(sampleCount)
      if (end <= start) continue
      var sum = 0.0
      var index = start * 2
      while (index + 1 < end * 2 && index + 1 < pcm.size) {
        val sample =
          ((pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)).toShort().toDouble()
        sum += sample * sample
        index += 2
      }
      peaks[bin] = (sqrt(sum / (end - start)) / 32768.0).coerceIn(0.0, 1.0)
    }
    return peaks
  }

  /** RMS level of a short window of [pcm] around [positionMs]. */
  private fun levelAtPlayhead(pcm: ByteArray, sampleRate: Int, positionMs: Int): Double {
    val totalSamples = pcm.size / 2
    if (totalSamples <= 0 || sampleRate <= 0) return 0.0
    // The window is 50 ms clamped to 64..2048 samples: 800 at 16000 Hz, and 2048 at 48000 Hz.
    val windowSamples = (sampleRate / 20).coerceIn(64, 2048)
    val centerSample = (positionMs.toLong() * sampleRate / 1000L).toInt()
      .coerceIn(0, totalSamples - 1)
    // At 1500 ms and 16000 Hz the center is 24000, giving samples 23600..24400. Near the start the
    // window shifts right. Near the end it is cut short.
    val start = (centerSample - windowSamples / 2).coerceAtLeast(0)
    val end = (start + windowSamples).coerceAtMost(totalSamples)
    if (end <= start) return 0.0
    var sum = 0.0
    var index = start * 2
    while (index + 1 < end * 2 && index + 1 < pcm.size) {
      val sample =
        ((pcm[index].toInt() and 0xff) or (pcm[index + 1].toInt() shl 8)).toShort().toDouble()
      sum += sample * sample
      index += 2
    }
    val count = end - start
    return (sqrt(sum / count) / 32768.0).coerceIn(0.0, 1.0)
  }

  /**
   * Assumes the 44-byte header that wavWrapped writes.
   */
  private fun pcmFromWav(wav: ByteArray): ByteArray =
    if (wav.size <= 44) ByteArray(0) else wav.copyOfRange(44, wav.size)

  private fun setMeterFromWav(wav: ByteArray, sampleRate: Int) {
    meterPcm = pcmFromWav(wav)
    meterSampleRate = sampleRate
  }

  /**
   * Bytes 24..27 hold the sample rate in a canonical WAV header. A missing or non-positive value
   * falls back to at least 8000.
   */
  private fun sampleRateForWav(wav: ByteArray, fallback: Int): Int {
    if (wav.size > 28) {
      val headerRate = ByteBuffer.wrap(wav, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int
      if (headerRate > 0) return headerRate
    }
    return fallback.coerceAtLeast(8000)
  }

  private fun playCachedFile(file: File, token: Int, promise: Promise) {
    // A play superseded by a newer play or stop resolves false, as a superseded seek does.
    if (token != currentPlaybackToken()) return promise.resolve(false)
    if (!file.exists() || file.length() <= 0) {
      promise.reject("E_AUDIO", "No playable audio file for this segment")
      return
    }
    val mediaPlayer =
      MediaPlayer().apply {
        try {
          setAudioAttributes(mediaAttributes())
          setDataSource(file.absolutePath)
          prepare()
        } catch (error: Exception) {
          // A file that cannot be prepared releases the player before the error rejects play.
          release()
          throw error
        }
      }
    // The whole file is read into memory to feed the waveform and level meter.
    val wavBytes = file.readBytes()
    val sampleRate =
      if (wavBytes.size > 28) {
        ByteBuffer.wrap(wavBytes, 24, 4).order(ByteOrder.LITTLE_ENDIAN).int.coerceAtLeast(8000)
      } else {
        16000
      }
    synchronized(playbackLock) {
      if (playbackToken != token) {
        mediaPlayer.release()
        promise.resolve(false)
        return
      }
      setMeterFromWav(wavBytes, sampleRate)
      player = mediaPlayer
    }
    try {
      mediaPlayer.start()
    } catch (error: Exception) {
      synchronized(playbackLock) {
        // Releases everything only if this player is still the installed one. Otherwise another
        // session owns the shared state, and only this player is released.
        if (player === mediaPlayer) {
          releasePlayersLocked()
        } else {
          try {
            mediaPlayer.release()
          } catch (_: Exception) {
          }
        }
      }
      if (token == currentPlaybackToken()) {
        promise.reject("E_AUDIO", error)
      }
      return
    }
    promise.resolve(
      Arguments.createMap().apply {
        putInt("durationMs", mediaPlayer.duration.coerceAtLeast(0))
      },
    )
  }

  /**
   * Stream-decode Opus into a growing in-memory PCM buffer fed to an AudioTrack, then cache the
   * result as a playable WAV.
   */
  private fun streamOpusPlay(
    segmentId: String,
    codec: CodecMeta,
    token: Int,
    promise: Promise,
  ) {
    // Like streamPlay, but packets come from OggOpusDemux and the Concentus decoder. Undecodable
    // packets are skipped.
    val opus = ClipFiles.oggBytes(reactContext, segmentId)
    if (opus == null || opus.isEmpty()) {
      promise.reject("E_AUDIO", "No playable Opus file for this segment")
      return
    }
    val demux = OggOpusDemux(opus)
    val decoder =
      try {
        OpusDecoder(codec.sampleRate, 1)
      } catch (error: OpusException) {
        demux.close()
        throw IllegalStateException("Failed to create Opus decoder", error)
      }
    val maxSamples = codec.sampleRate * 120 / 1000
    val pcmOut = ShortArray(maxSamples)
    val minBuffer =
      AudioTrack.getMinBufferSize(
        codec.sampleRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
    val track =
      AudioTrack.Builder()
        .setAudioAttributes(mediaAttributes())
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(codec.sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        )
        .setBufferSizeInBytes(maxOf(minBuffer, codec.sampleRate))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
    // The track is installed only if no newer play or stop arrived while it was built.
    synchronized(playbackLock) {
      if (playbackToken != token) {
        track.release()
        demux.close()
        promise.resolve(false)
        return
      }
      streamTrack = track
      streamSampleRate = codec.sampleRate
      streamSamplesDecoded = 0L
      streamDecodeDone = false
      streamPaused = false
      streamPcm = ByteArray(0)
      streamPlayOffsetSamples = 0L
      streamHeadBaseline = 0L
      streamSegmentId = segmentId
      streamLevel.set(0.0)
    }
    // 0.2 s of bytes: 6400 at 16000 Hz. rate*2/10 is never larger, so resumeBytes equals
    // startBytes.
    val startBytes = maxOf(2, codec.sampleRate * 2 / 5)
    val resumeBytes = maxOf(startBytes, codec.sampleRate * 2 / 10)
    val pendingPcm = ByteArrayOutputStream()
    val accumPcm = ByteArrayOutputStream()
    var started = false
    try {
      // Decoding continues while this session is current and no seek has replaced its track.
      while (token == currentPlaybackToken() &&
        (synchronized(playbackLock) { streamTrack === track })
      ) {
        val packet = demux.nextPacket() ?: break
        val decoded =
          try {
            decoder.decode(packet, 0, packet.size, pcmOut, 0, maxSamples, false)
          } catch (_: OpusException) {
            continue
          }
        if (decoded <= 0) continue
        val buffer = ByteBuffer.allocate(decoded * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (index in 0 until decoded) {
          buffer.putShort(pcmOut[index])
        }
        pendingPcm.write(buffer.array())
        started =
          streamOpusFlush(
            pendingPcm,
            started,
            resumeBytes,
            startBytes,
            token,
            track,
            accumPcm,
            promise,
            false,
          )
      }
    } finally {
      demux.close()
    }
    if (token != currentPlaybackToken() || synchronized(playbackLock) { streamTrack !== track }) {
      // A play superseded, or replaced by a seek, before it started resolves false.
      if (!started) promise.resolve(false)
      return
    }
    // Flush the remaining tail that is below the write threshold.
    started =
      streamOpusFlush(
        pendingPcm,
        started,
        resumeBytes,
        startBytes,
        token,
        track,
        accumPcm,
        promise,
        true,
      )
    // Publishes the complete PCM so status can report a duration and seek can wrap it without
    // decoding again.
    synchronized(playbackLock) {
      if (playbackToken == token && streamTrack === track) {
        streamDecodeDone = true
        streamPcm = accumPcm.toByteArray()
      }
    }
    // The final flush starts a clip shorter than startBytes itself, so this is reached without a
    // start only when no PCM was flushed, which rejects, or when that flush stopped early.
    if (!started) {
      if (accumPcm.size() == 0) {
        promise.reject("E_AUDIO", "No playable audio in this segment")
        synchronized(playbackLock) {
          if (playbackToken == token) {
            releasePlayersLocked()
          }
        }
        return
      }
      track.play()
      promise.resolve(
        Arguments.createMap().apply {
          putInt(
            "durationMs",
            ((accumPcm.size() / 2) * 1000 / codec.sampleRate).coerceAtLeast(0),
          )
        },
      )
    }
    // The WAV cache is written only for a current, non-empty session.
    if (token != currentPlaybackToken() ||
      synchronized(playbackLock) { streamTrack !== track } || accumPcm.size() <= 0
    ) {
      return
    }
    val fullPcm = accumPcm.toByteArray()
    // Because the cache is newer than the stored file, freshPlayableCache accepts it and the next
    // play uses MediaPlayer.
    writePlayableCache(segmentId, wavWrapped(fullPcm, codec.sampleRate))
  }

  /**
   * Writes pending PCM once it reaches the threshold, or all of it when drainAll is set. While
   * paused it checks every 20 ms. It returns early if the session is superseded, replaced or
   * interrupted, leaving that chunk out of accumPcm. The first successful write starts the track.
   * Returns the updated started flag.
   */
  private fun streamOpusFlush(
    pendingPcm: ByteArrayOutputStream,
    started: Boolean,
    resumeBytes: Int,
    startBytes: Int,
    token: Int,
    track: AudioTrack,
    accumPcm: ByteArrayOutputStream,
    promise: Promise,
    drainAll: Boolean,
  ): Boolean {
    val threshold = if (!started) startBytes else resumeBytes
    if (!drainAll && pendingPcm.size() < threshold) return started
    if (pendingPcm.size() == 0) return started
    val pcm = pendingPcm.toByteArray()
    pendingPcm.reset()
    var offset = 0
    while (offset < pcm.size) {
      if (token != currentPlaybackToken()) return started
      while (synchronized(playbackLock) { streamPaused && playbackToken == token }) {
        try {
          Thread.sleep(20)
        } catch (_: InterruptedException) {
          return started
        }
      }
      if (token != currentPlaybackToken()) return started
      if (synchronized(playbackLock) { streamTrack !== track }) return started
      // In stream mode the write blocks until the track accepts the data. A negative error code
      // stops the loop.
      val written = track.write(pcm, offset, pcm.size - offset)
      if (written <= 0) break
      offset += written
    }
    // Appended after writing, so accumPcm holds only audio already handed to the track.
    accumPcm.write(pcm)
    synchronized(playbackLock) {
      if (playbackToken == token && streamTrack === track) {
        streamPcm = accumPcm.toByteArray()
        streamSamplesDecoded += pcm.size / 2
      }
    }
    streamLevel.set(pcmRmsLevel(pcm))
    // The first flush that writes PCM starts the track and resolves with durationMs 0.
    // The real duration appears in status once decoding is done.
    if (!started && token == currentPlaybackToken() &&
      (synchronized(playbackLock) { streamTrack === track })
    ) {
      track.play()
      promise.resolve(
        Arguments.createMap().apply {
          putInt("durationMs", 0)
        },
      )
      return true
    }
    return started
  }

  private fun streamPlay(segmentId: String, token: Int, promise: Promise) {
    // Streams non-Opus codecs frame by frame from ClipFiles.forEachPcmFrame, using the same
    // buffering, start and caching rules as streamOpusPlay.
    val codecToken =
      metaFile(segmentId).takeIf { it.exists() }?.readText() ?: "pcm:16000"
    val meta = parseCodecMeta(codecToken)
    val minBuffer =
      AudioTrack.getMinBufferSize(
        meta.sampleRate,
        AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
      )
    // Buffer of at least sampleRate bytes (half a second of 16-bit mono).
    val track =
      AudioTrack.Builder()
        .setAudioAttributes(mediaAttributes())
        .setAudioFormat(
          AudioFormat.Builder()
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setSampleRate(meta.sampleRate)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .build(),
        )
        .setBufferSizeInBytes(maxOf(minBuffer, meta.sampleRate))
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
    synchronized(playbackLock) {
      if (playbackToken != token) {
        track.release()
        promise.resolve(false)
        return
      }
      streamTrack = track
      streamSampleRate = meta.sampleRate
      streamSamplesDecoded = 0L
      streamDecodeDone = false
      streamPaused = false
      streamPcm = ByteArray(0)
      streamPlayOffsetSamples = 0L
      streamHeadBaseline = 0L
      streamSegmentId = segmentId
      streamLevel.set(0.0)
    }
    // Bytes to buffer before starting playback and before each later write.
    val startBytes = maxOf(2, meta.sampleRate * 2 / 5)
    // With startBytes at 0.2 s and rate*2/10 at 0.1 s, resumeBytes comes out equal to startBytes.
    val resumeBytes = maxOf(startBytes, meta.sampleRate * 2 / 10)
    val pendingPcm = ByteArrayOutputStream()
    // Cumulative decoded PCM for this track session.
    val accumPcm = ByteArrayOutputStream()
    var started = false
    try {
      forEachDecodedFrame(segmentId, meta) { frame ->
        if (token != currentPlaybackToken() ||
          synchronized(playbackLock) { streamTrack !== track }
        ) {
          // Returns false once the session is superseded or its track replaced, and true
          // otherwise.
          return@forEachDecodedFrame false
        }
        pendingPcm.write(frame)
        started =
          streamPlayFlush(
            pendingPcm,
            started,
            resumeBytes,
            startBytes,
            token,
            track,
            accumPcm,
            promise,
            false,
          )
        true
      }
    } catch (error: Exception) {
      // A failure before playback started is rethrown so play() rejects. After the promise has
      // resolved, the error is dropped; a play superseded before it started resolves false.
      if (!started && token == currentPlaybackToken()) {
        throw error
      }
      if (!started) promise.resolve(false)
      return
    }
    if (token != currentPlaybackToken() || synchronized(playbackLock) { streamTrack !== track }) {
      // A play superseded, or replaced by a seek, before it started resolves false.
      if (!started) promise.resolve(false)
      return
    }
    started =
      streamPlayFlush(
        pendingPcm,
        started,
        resumeBytes,
        startBytes,
        token,
        track,
        accumPcm,
        promise,
        true,
      )
    synchronized(playbackLock) {
      if (playbackToken == token && streamTrack === track) {
        // Done is set only for a session that is still current.
        streamDecodeDone = true
      }
    }
    if (!started) {
      if (accumPcm.size() == 0) {
        promise.reject("E_AUDIO", "No playable audio in this segment")
        synchronized(playbackLock) {
          if (playbackToken == token) {
            releasePlayersLocked()
          }
        }
        return
      }
      track.play()
      promise.resolve(
        Arguments.createMap().apply {
          putInt(
            "durationMs",
            ((accumPcm.size() / 2) * 1000 / meta.sampleRate).coerceAtLeast(0),
          )
        },
      )
    }
    if (token != currentPlaybackToken() ||
      synchronized(playbackLock) { streamTrack !== track } || accumPcm.size() <= 0
    ) {
      return
    }
    val fullPcm = accumPcm.toByteArray()
    writePlayableCache(segmentId, wavWrapped(fullPcm, meta.sampleRate))
  }

  /**
   * Same steps as streamOpusFlush, applied to frames from the generic decoder.
   */
  private fun streamPlayFlush(
    pendingPcm: ByteArrayOutputStream,
    started: Boolean,
    resumeBytes: Int,
    startBytes: Int,
    token: Int,
    track: AudioTrack,
    accumPcm: ByteArrayOutputStream,
    promise: Promise,
    drainAll: Boolean,
  ): Boolean {
    val threshold = if (!started) startBytes else resumeBytes
    if (!drainAll && pendingPcm.size() < threshold) return started
    if (pendingPcm.size() == 0) return started
    val pcm = pendingPcm.toByteArray()
    pendingPcm.reset()
    var offset = 0
    while (offset < pcm.size) {
      if (token != currentPlaybackToken()) return started
      // Waits in 20 ms sleeps while paused for this session. An interrupt from shutdownNow ends
      // the flush.
      while (synchronized(playbackLock) { streamPaused && playbackToken == token }) {
        try {
          Thread.sleep(20)
        } catch (_: InterruptedException) {
          return started
        }
      }
      if (token != currentPlaybackToken()) return started
      if (synchronized(playbackLock) { streamTrack !== track }) return started
      val written = track.write(pcm, offset, pcm.size - offset)
      if (written <= 0) break
      offset += written
    }
    accumPcm.write(pcm)
    synchronized(playbackLock) {
      if (playbackToken == token && streamTrack === track) {
        streamPcm = accumPcm.toByteArray()
        streamSamplesDecoded += pcm.size / 2
      }
    }
    streamLevel.set(pcmRmsLevel(pcm))
    if (!started && token == currentPlaybackToken() &&
      (synchronized(playbackLock) { streamTrack === track })
    ) {
      track.play()
      promise.resolve(
        Arguments.createMap().apply {
          putInt("durationMs", 0)
        },
      )
      return true
    }
    return started
  }

  /**
   * Media usage with speech content, shared by MediaPlayer and AudioTrack.
   */
  private fun mediaAttributes(): AudioAttributes =
    AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_MEDIA)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()

  /**
   * The cache counts as fresh only if both it and the stored file exist and the cache is not
   * older. For example, a stored file modified at 100 with a cache at 150 is used, while a later
   * write to the stored file makes the cache stale.
   */
  private fun freshPlayableCache(segmentId: String, codec: CodecMeta): File? {
    val cache = playableCacheFile(segmentId)
    val source = ClipFiles.storedFile(reactContext, segmentId)
    if (!cache.exists() || source == null || cache.lastModified() < source.lastModified()) return null
    return cache
  }

  /**
   * Decodes the whole stored clip and adds a WAV header at the codec's rate.
   */
  private fun materializeWav(segmentId: String): ByteArray {
    val codecToken =
      metaFile(segmentId).takeIf { it.exists() }?.readText() ?: "pcm:16000"
    val meta = parseCodecMeta(codecToken)
    val pcm = decodeToPcm(segmentId, meta)
    return wavWrapped(pcm, meta.sampleRate)
  }

  /**
   * A token with a colon splits into encoding and rate: `opus:48000` gives opus/48000, and a bad
   * rate such as `pcm:abc` falls back to 16000. Without a colon the checks run in order: opus,
   * then mu-law spellings, then any `8`. So `pcm8k` gives pcm/8000, while `opus48` still gives
   * opus/16000.
   */
  private fun parseCodecMeta(raw: String): CodecMeta {
    val lower = raw.trim().lowercase()
    if (lower.contains(":")) {
      val parts = lower.split(":", limit = 2)
      val encoding = parts[0]
      val sampleRate = parts.getOrNull(1)?.toIntOrNull() ?: 16000
      return CodecMeta(encoding = encoding, sampleRate = sampleRate)
    }
    if (lower.contains("opus")) return CodecMeta(encoding = "opus", sampleRate = 16000)
    if (lower.contains("ulaw") || lower.contains("mu-law") || lower.contains("μ-law")) {
      return CodecMeta(encoding = "ulaw", sampleRate = 16000)
    }
    if (lower.contains("8")) {
      return CodecMeta(encoding = "pcm", sampleRate = 8000)
    }
    return CodecMeta(encoding = "pcm", sampleRate = 16000)
  }

  /**
   * Collects every decoded frame into one little-endian PCM buffer.
   */
  private fun decodeToPcm(segmentId: String, codec: CodecMeta): ByteArray {
    val out = ByteArrayOutputStream()
    forEachDecodedFrame(segmentId, codec) { frame ->
      out.write(frame)
      true
    }
    return out.toByteArray()
  }

  private fun forEachDecodedFrame(
    segmentId: String,
    codec: CodecMeta,
    consume: (ByteArray) -> Boolean,
  ) {
    // Passes a normalized token, for example `ulaw` becomes `ulaw:16000`.
    ClipFiles.forEachPcmFrame(reactContext, segmentId, "${codec.encoding}:${codec.sampleRate}", consume)
  }

  /**
   * Raw codec file text, or `pcm:16000` when the file is absent.
   */
  private fun codecToken(segmentId: String): String =
    metaFile(segmentId).takeIf { it.exists() }?.readText() ?: "pcm:16000"

  /**
   * Copies a picked URI into the cache under a timestamped, sanitized name. An empty copy is
   * deleted and rejected. The MIME type comes from the resolver only when it starts with `audio/`,
   * otherwise from the extension. For example, `My Song (1).mp3` becomes `My_Song__1_.mp3`, typed
   * audio/mpeg.
   */
  private fun copyPickedAudio(uri: Uri): WritableMap {
    val resolver = reactContext.contentResolver
    val displayName = File(queryDisplayName(uri) ?: "audio").name
    val pickedName = displayName.takeIf(String::isNotBlank) ?: "audio"
    val safeName = safeAudioCacheName(pickedName)
    val outputFile =
      File(reactContext.cacheDir, "stt-test-${System.currentTimeMillis()}-$safeName")
    resolver.openInputStream(uri)?.use { input ->
      outputFile.outputStream().use { output -> input.copyTo(output) }
    } ?: throw IllegalStateException("Unable to read the selected file")
    if (outputFile.length() <= 0) {
      outputFile.delete()
      throw IllegalStateException("The selected file is empty")
    }

    val resolverMime = resolver.getType(uri)
    val mimeType =
      resolverMime?.takeIf { it.isNotBlank() && it.startsWith("audio/") }
        ?: mimeForPickedAudio(pickedName)
    return Arguments.createMap().apply {
      putString("path", outputFile.absolutePath)
      putString("filename", pickedName)
      putString("mimeType", mimeType)
    }
  }

  /**
   * Any query failure yields null, and the caller then uses `audio`.
   */
  private fun queryDisplayName(uri: Uri): String? =
    try {
      reactContext.contentResolver
        .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor ->
          if (cursor.moveToFirst()) {
            val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (index >= 0) cursor.getString(index) else null
          } else {
            null
          }
        }
    } catch (_: Exception) {
      null
    }

  /**
   * First prunes staged files older than one hour. It then hard-links the source under the cleaned
   * name, falling back to a copy when linking fails, for example across file systems. An existing
   * file of that name is replaced.
   */
  private fun stageSharedAudio(source: File, displayName: String): File {
    val dir = File(reactContext.cacheDir, "audio-share").apply { mkdirs() }
    val cutoff = System.currentTimeMillis() - SHARE_CACHE_TTL_MS
    dir.listFiles()
      ?.filter { it.isFile && it.lastModified() < cutoff }
      ?.forEach { it.delete() }

    val name = safeShareName(displayName, source.name)
    val destination = File(dir, name)
    if (destination.exists()) destination.delete()
    try {
      Os.link(source.absolutePath, destination.absolutePath)
    } catch (_: Exception) {
      source.copyTo(destination, overwrite = true)
    }
    return destination
  }

  /**
   * Caps names at 160 characters, keeping an extension of up to 8 characters including the dot. A
   * 200-character name ending in `.opus` keeps its first 155 characters plus `.opus`. Blank names
   * fall back to the source name, then to `audio`.
   */
  private fun safeShareName(name: String, fallback: String): String {
    val cleaned =
      sanitizeShareComponent(File(name).name).ifBlank {
        sanitizeShareComponent(File(fallback).name).ifBlank { "audio" }
      }
    if (cleaned.length <= 160) return cleaned
    val dot = cleaned.lastIndexOf('.')
    if (dot <= 0 || cleaned.length - dot > 8) return cleaned.take(160)
    val extension = cleaned.substring(dot)
    return cleaned.take(160 - extension.length) + extension
  }

  /**
   * Replaces reserved and control characters with spaces, collapses whitespace, and trims spaces,
   * dots and underscores. `  clip:1?.wav ` becomes `clip 1 .wav`.
   */
  private fun sanitizeShareComponent(name: String): String {
    if (name == "." || name == "..") return ""
    return name
      .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
      .replace(Regex("\\s+"), " ")
      .trim(' ', '.', '_')
  }

  /**
   * Keeps the last 80 characters so the extension survives truncation.
   */
  private fun safeAudioCacheName(name: String): String {
    val cleaned =
      name.replace(Regex("""[^A-Za-z0-9._-]"""), "_").ifBlank { "audio" }
    if (cleaned.length <= 80) return cleaned
    return cleaned.takeLast(80)
  }

  /**
   * Extension matching ignores case. Unknown extensions give application/octet-stream.
   */
  private fun mimeForPickedAudio(name: String): String {
    val lower = name.lowercase()
    return when {
      lower.endsWith(".wav") || lower.endsWith(".wave") -> "audio/wav"
      lower.endsWith(".mp3") -> "audio/mpeg"
      lower.endsWith(".m4a") || lower.endsWith(".mp4") || lower.endsWith(".aac") ->
        "audio/mp4"
      lower.endsWith(".ogg") || lower.endsWith(".opus") || lower.endsWith(".oga") ->
        "audio/ogg"
      lower.endsWith(".flac") -> "audio/flac"
      lower.endsWith(".webm") -> "audio/webm"
      lower.endsWith(".caf") -> "audio/x-caf"
      lower.endsWith(".aif") || lower.endsWith(".aiff") -> "audio/aiff"
      else -> "application/octet-stream"
    }
  }

  private fun mimeForSharedAudio(name: String): String =
    when {
      name.lowercase().let { it.endsWith(".opus") || it.endsWith(".ogg") } -> "audio/ogg"
      name.lowercase().endsWith(".wav") -> "audio/wav"
      else -> "application/octet-stream"
    }

  /**
   * The codec token file kept beside stored clips in the audio dir.
   */
  private fun metaFile(segmentId: String): File =
    File(File(reactContext.filesDir, "audio"), "$segmentId.codec")

  /**
   * The hyphen keeps this name out of LEGACY_STT_TEMP, so clearSttTemp does not delete it.
   */
  private fun playableCacheFile(segmentId: String): File =
    File(reactContext.cacheDir, "$segmentId-play.wav")

  /**
   * JSON results go to onJsonPicked. Audio results clear the pending promise and then reject on
   * cancel, or copy the file on workExecutor. Other request codes are ignored.
   */
  private fun pickResultListener() =
    object : BaseActivityEventListener() {
      override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
      ) {
        if (requestCode == REQUEST_PICK_JSON) {
          onJsonPicked(resultCode, data)
          return
        }
        if (requestCode != REQUEST_PICK_AUDIO) return
        val promise = pickAudioPromise ?: return
        pickAudioPromise = null
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) {
          promise.reject("E_CANCELLED", "Audio pick cancelled")
          return
        }
        workExecutor.execute {
          try {
            promise.resolve(copyPickedAudio(uri))
          } catch (error: Exception) {
            promise.reject("E_PICK", error.message ?: "Unable to read the selected file", error)
          }
        }
      }
    }

  /**
   * A canonical 44-byte PCM header, mono and 16-bit: byte rate is rate*2 and block align is 2.
   * 32000 bytes at 16000 Hz give a RIFF size of 32036, a data size of 32000 and one second of
   * audio.
   */
  private fun wavWrapped(pcm: ByteArray, sampleRate: Int): ByteArray {
    val buffer = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray())
    buffer.putInt(36 + pcm.size)
    buffer.put("WAVE".toByteArray())
    buffer.put("fmt ".toByteArray())
    buffer.putInt(16)
    buffer.putShort(1)
    buffer.putShort(1)
    buffer.putInt(sampleRate)
    buffer.putInt(sampleRate * 2)
    buffer.putShort(2)
    buffer.putShort(16)
    buffer.put("data".toByteArray())
    buffer.putInt(pcm.size)
    return buffer.array() + pcm
  }

  /**
   * Lowercased encoding name and sample rate, as produced by parseCodecMeta.
   */
  private data class CodecMeta(
    val encoding: String,
    val sampleRate: Int,
  )

  companion object {
    /**
     * Upper bound on bytes read from a picked JSON file.
     */
    private const val MAX_JSON_PICK_BYTES = 2 * 1024 * 1024
    /**
     * Staged share files older than one hour are deleted on the next share.
     */
    private const val SHARE_CACHE_TTL_MS = 60 * 60 * 1000L
    /**
     * Matches plain `<word>.wav` names in the cache dir, the pattern clearSttTemp treats as old
     * STT temp files.
     */
    private val LEGACY_STT_TEMP = Regex("""^[A-Za-z0-9_]+\.wav$""")
    private const val REQUEST_PICK_AUDIO = 48121
    private const val REQUEST_PICK_JSON = 48122

    /**
     * Volatile so other threads see the instance assigned in init.
     */
    @Volatile
    var shared: AudioWriterModule? = null

    /**
     * Throws IllegalStateException until a module instance has been created.
     */
    fun requireShared(): AudioWriterModule = shared ?: error("ReflectionAudioWriter is not ready")
  }
}
