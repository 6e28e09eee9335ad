package app.reflection.nativemodule

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattConnectionSettings
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * JS control surface for capture. The capture session itself lives in
 * [CaptureForegroundService]; this module starts/stops that service, relays live
 * status and audio strength, and exposes drain/ack calls for completed segments.
 */
class CaptureModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  init {
    // Kept statically so emitCaptureTick can reach JS from the service. The most recently built
    // module replaces any earlier context.
    sharedReactContext = reactContext
  }

  override fun getName(): String = "ReflectionCapture"

  @ReactMethod
  fun startCapture(config: ReadableMap, promise: Promise) {
    try {
      val deviceId = config.getString("deviceId") ?: throw IllegalArgumentException("deviceId is required")
      val conversationId = config.getString("conversationId") ?: throw IllegalArgumentException("conversationId is required")
      val segmentId = config.getString("segmentId") ?: throw IllegalArgumentException("segmentId is required")
      val codec = config.getString("codec") ?: throw IllegalArgumentException("codec is required")
      val source = (if (config.hasKey("source")) config.getString("source") else null) ?: "omi"
      // JS numbers arrive as doubles and are truncated to Long; the default 60000 is 60 seconds.
      val maxClipMs = if (config.hasKey("maxClipMs")) config.getDouble("maxClipMs").toLong() else 60000L
      val encryptAudio = config.hasKey("encryptAudio") && config.getBoolean("encryptAudio")
      val resolvedProtocol = (if (config.hasKey("protocol")) config.getString("protocol") else null) ?: "omi"
      // Phone capture skips protocol validation, but the protocol, "omi" when none is given, is
      // still passed.
      if (source != "phone" && WearableProtocols.forId(resolvedProtocol) == null) {
        throw IllegalArgumentException("Unsupported protocol: $resolvedProtocol")
      }
      val listenStartedAt = if (config.hasKey("listenStartedAt")) config.getDouble("listenStartedAt").toLong() else System.currentTimeMillis()
      val processingMode = if (config.hasKey("processingMode")) config.getString("processingMode") ?: "" else ""
      // A value of 0 is what the service receives when JS omits this field.
      val conversationIdleMs = if (config.hasKey("conversationIdleMs")) config.getDouble("conversationIdleMs").toLong() else 0L
      val wakeWindowMs = if (config.hasKey("wakeWindowMs")) config.getDouble("wakeWindowMs").toLong() else 0L
      // Quiet gaps measured by JS, each as an age offset and a quiet duration.
      val pauseCuts = mutableListOf<PauseCut>()
      if (config.hasKey("pauseCuts")) {
        val cutsArray = config.getArray("pauseCuts")
        val cutsCount = cutsArray?.size() ?: 0
        for (index in 0 until cutsCount) {
          // Null entries are skipped. A cut missing fromAgeMs or quietMs makes getDouble throw,
          // which rejects the whole start.
          val cut = cutsArray?.getMap(index) ?: continue
          pauseCuts.add(PauseCut(cut.getDouble("fromAgeMs").toLong(), cut.getDouble("quietMs").toLong()))
        }
      }

      // The notification text depends on which source started the capture,
      // unless JS supplies its own title or body.
      var body: String? = if (source == "phone") "Capturing from this phone's microphone"
        else "Capturing conversation audio from your Omi wearable"
      val title = if (config.hasKey("title")) config.getString("title") else "Melvaza is listening"
      if (config.hasKey("body")) {
        // An explicit body replaces the default text even when its value is null.
        body = config.getString("body")
      }

      val openedAt = System.currentTimeMillis()
      // The writer is opened before the service starts, so the service finds it ready. If opening
      // throws, the service is never started and the promise rejects.
      if (source != "phone") {
        // Wearable capture writes its audio through AudioWriterModule.
        AudioWriterModule.requireShared().openInternal(segmentId, codec, 0, encryptAudio)
      }

      val intent = Intent(reactContext, CaptureForegroundService::class.java).apply {
        action = CaptureForegroundService.ACTION_START
        putExtra("deviceId", deviceId)
        putExtra("conversationId", conversationId)
        putExtra("segmentId", segmentId)
        putExtra("codec", codec)
        putExtra("maxClipMs", maxClipMs)
        putExtra("openedAt", openedAt)
        putExtra("title", title)
        putExtra("body", body)
        putExtra("source", source)
        putExtra("encryptAudio", encryptAudio)
        putExtra("protocol", resolvedProtocol)
        putExtra("listenStartedAt", listenStartedAt)
        putExtra("processingMode", processingMode)
        putExtra("conversationIdleMs", conversationIdleMs)
        putExtra("wakeWindowMs", wakeWindowMs)
        putExtra("pauseCuts", CapturePrefs.pauseCutsJson(pauseCuts).toString())
      }
      // On O and later, the service must be started as a foreground service so it can keep running
      // in the background.
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          reactContext.startForegroundService(intent)
        } else {
          reactContext.startService(intent)
        }
      } catch (error: Exception) {
        // A refused start, for example from the background, closes the writer opened above, so no
        // file stays open without a service.
        if (source != "phone") AudioWriterModule.requireShared().closeInternal(segmentId)
        throw error
      }
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  @ReactMethod
  fun rotateCapture(promise: Promise) {
    try {
      // A null result means no segment was rotated, and JS receives null.
      val rotation = CaptureForegroundService.rotateLiveSegmentSync()
      if (rotation == null) {
        promise.resolve(null)
        return
      }
      promise.resolve(Arguments.createMap().apply {
        putString("segmentId", rotation.first)
        putDouble("openedAt", rotation.second.toDouble())
      })
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  @ReactMethod
  fun stopCapture(promise: Promise) {
    try {
      // Close and release the live segment synchronously, then tell the service
      // to stop without closing the file again.
      val status = CaptureForegroundService.statusSnapshot(reactContext)
      // Falls back to false when the snapshot has no Boolean under this key.
      val hadSpeech = status["hadSpeech"] as? Boolean ?: false
      val closed = CaptureForegroundService.closeLiveSegmentSync()
      CaptureForegroundService.releaseCaptureSync(false)
      val stopIntent = Intent(reactContext, CaptureForegroundService::class.java).apply {
        action = CaptureForegroundService.ACTION_STOP
        // The file was already closed synchronously above; closing it again in the service is
        // suppressed here.
        putExtra("closeFile", false)
      }
      reactContext.startService(stopIntent)

      // Cleared only after the stop intent is sent. If anything above throws, the active record
      // stays and the promise rejects.
      CapturePrefs.clearActive(reactContext)
      promise.resolve(Arguments.createMap().apply {
        putBoolean("active", false)
        putString("segmentId", status["segmentId"] as String?)
        putString("path", closed.first)
        putInt("byteLength", closed.second)
        putInt("frames", status["frames"] as? Int ?: 0)
        putInt("droppedPackets", status["droppedPackets"] as? Int ?: 0)
        putBoolean("hadSpeech", hadSpeech)
      })
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  // Resolves with the device's battery level as reported by the capture service.
  @ReactMethod
  fun readBatteryLevel(promise: Promise) {
    // This has no reject path, so the promise settles only when the service invokes the callback.
    CaptureForegroundService.readBatteryLevel { level -> promise.resolve(level) }
  }

  // Stores the device the capture service reconnects to on its own.
  @ReactMethod
  fun setBootDevice(deviceId: String?, promise: Promise) {
    try {
      CapturePrefs.setBootDevice(reactContext, deviceId)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  // Drains the boot events queued natively so JS can surface them.
  @ReactMethod
  fun drainBootEvents(promise: Promise) {
    try {
      val events = CapturePrefs.drainBootEvents(reactContext)
      val array = Arguments.createArray()
      for (i in 0 until events.length()) {
        val event = events.getJSONObject(i)
        array.pushMap(Arguments.createMap().apply {
          // Missing fields come through as 0 for at and as an empty string for text.
          putDouble("at", event.optLong("at").toDouble())
          putString("deviceId", event.optString("deviceId"))
          putString("message", event.optString("message"))
        })
      }
      promise.resolve(array)
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  @ReactMethod
  fun finishBootListen(promise: Promise) {
    CaptureForegroundService.finishBoot()
    promise.resolve(true)
  }

  // Reports the OS GATT connection state, the bond state, and whether the
  // capture service currently holds a GATT link to this device.
  @ReactMethod
  fun getBluetoothLink(deviceId: String, promise: Promise) {
    try {
      // checkBluetoothAddress accepts only uppercase hex, so ids are uppercased before they are
      // validated or looked up.
      val normalized = deviceId.uppercase(Locale.ROOT)
      val manager = reactContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
      val adapter = manager?.adapter
      var osConnected = false
      var bonded = false
      if (manager != null && adapter != null && BluetoothAdapter.checkBluetoothAddress(normalized)) {
        try {
          val device = adapter.getRemoteDevice(normalized)
          osConnected = manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
          bonded = device.bondState == BluetoothDevice.BOND_BONDED
        } catch (securityException: SecurityException) {
          // Missing Bluetooth permission: report what could be read.
        }
      }
      promise.resolve(Arguments.createMap().apply {
        putBoolean("osConnected", osConnected)
        putBoolean("bonded", bonded)
        putBoolean("captureHoldsLink", CaptureForegroundService.holdsGatt(normalized))
      })
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  // Drops an OS-level GATT link to the device; a no-op while capture holds the link.
  @ReactMethod
  fun releaseStaleLink(deviceId: String, promise: Promise) = try {
    promise.resolve(dropOsGattLink(reactContext, deviceId))
  } catch (error: Exception) {
    promise.reject("E_CAPTURE", error)
  }

  // Returns false without touching the link when capture holds it, Bluetooth is
  // unavailable, the address is invalid, permission is missing, or the device is
  // not connected over GATT.
  private fun dropOsGattLink(context: Context, deviceId: String): Boolean {
    val normalized = deviceId.uppercase(Locale.ROOT)
    // Capture's own link must never be dropped, so this is checked before any Bluetooth access.
    if (CaptureForegroundService.holdsGatt(normalized)) return false
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager ?: return false
    val adapter = manager.adapter ?: return false
    if (!BluetoothAdapter.checkBluetoothAddress(normalized)) return false
    val device = try {
      adapter.getRemoteDevice(normalized)
    } catch (illegal: IllegalArgumentException) {
      return false
    }
    val connected = try {
      manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
    } catch (securityException: SecurityException) {
      return false
    }
    if (!connected) return false

    // Open a transient LE GATT client, disconnect it as soon as it connects and
    // close it once it is disconnected.
    val closed = CountDownLatch(1)
    // Set once the client is closed, so close runs at most once across the callback and the
    // caller.
    val didClose = AtomicBoolean(false)
    val callback = object : BluetoothGattCallback() {
      override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          finish(didClose, closed, gatt)
          return
        }
        if (newState != BluetoothProfile.STATE_CONNECTED) return
        try {
          gatt.disconnect()
        } catch (securityException: SecurityException) {
          // If disconnect is refused, close right away so the waiter is not held for the full
          // timeout.
          finish(didClose, closed, gatt)
        }
      }
    }
    val gatt = try {
      if (Build.VERSION.SDK_INT >= 37) {
        val settings = BluetoothGattConnectionSettings.Builder()
          .setTransport(BluetoothDevice.TRANSPORT_LE)
          .setAutoConnectEnabled(false)
          .build()
        // On SDK 37 and later, callbacks arrive on the main executor. The wait below therefore
        // relies on this method running off the main thread, or the callback could not run until
        // the timeout.
        device.connectGatt(settings, context.mainExecutor, callback)
      } else {
        device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
      }
    } catch (securityException: SecurityException) {
      return false
    }
    if (gatt == null) return false
    // Wait up to 4s for the callback to close the client, then close it here.
    try {
      // This blocks the calling thread for up to 4 seconds. The result is ignored: on timeout the
      // code below still disconnects and closes the client and reports true.
      closed.await(4, TimeUnit.SECONDS)
    } catch (interrupted: InterruptedException) {
      // Restores the interrupt flag so callers can still see it; the client is still closed below.
      Thread.currentThread().interrupt()
    }
    try {
      // Disconnect only if the callback has not already closed the client. Calling disconnect on a
      // closed client is avoided this way.
      if (!didClose.get()) gatt.disconnect()
    } catch (ignored: Exception) {
    }
    finish(didClose, closed, gatt)
    Log.i(TAG, "Released a Bluetooth link ${normalized} still had open")
    return true
  }

  // Closes the GATT client once and releases the waiting latch.
  private fun finish(didClose: AtomicBoolean, closed: CountDownLatch, gatt: BluetoothGatt) {
    // The callback and the caller can both reach this, so compareAndSet lets only the first one
    // close the client. Every call still counts down, so the waiting thread is released either
    // way.
    if (!didClose.compareAndSet(false, true)) {
      closed.countDown()
      return
    }
    try {
      gatt.close()
    } catch (ignored: Exception) {
    }
    closed.countDown()
  }

  // Current live audio strength.
  @ReactMethod
  fun getAudioStrength(promise: Promise) {
    promise.resolve(LiveAudioStrength.instant())
  }

  // Live status for the JS engine to rebuild its in-memory state after an app detach
  // (the service keeps recording while JS is suspended).
  @ReactMethod
  fun getCaptureStatus(promise: Promise) {
    try {
      // Recovery runs before the snapshot so the status reflects any session it restores.
      CapturePrefs.recoverOrphanedSession(reactContext)
      val status = CaptureForegroundService.statusSnapshot(reactContext)
      promise.resolve(Arguments.createMap().apply {
        // These hard casts throw when a key is missing or has another type, and the catch turns
        // that into a rejection.
        putBoolean("active", status["active"] as Boolean)
        putString("deviceId", status["deviceId"] as String?)
        putString("conversationId", status["conversationId"] as String?)
        putString("segmentId", status["segmentId"] as String?)
        putString("codec", status["codec"] as String?)
        putInt("bytesWritten", status["bytesWritten"] as Int)
        putInt("frames", status["frames"] as Int)
        putInt("droppedPackets", status["droppedPackets"] as Int)
        putDouble("openedAt", (status["openedAt"] as Long).toDouble())
        putBoolean("connected", status["connected"] as Boolean)
        putBoolean("hadSpeech", status["hadSpeech"] as Boolean)
        putDouble("maxClipMs", (status["maxClipMs"] as Long).toDouble())
        putString("source", (status["source"] as? String) ?: "omi")
        putString("protocol", (status["protocol"] as? String) ?: "omi")
        putDouble("listenStartedAt", (status["listenStartedAt"] as? Long)?.toDouble() ?: 0.0)
        putString("processingMode", (status["processingMode"] as? String) ?: "")
        putDouble("conversationIdleMs", (status["conversationIdleMs"] as? Long)?.toDouble() ?: 0.0)
        putDouble("wakeWindowMs", (status["wakeWindowMs"] as? Long)?.toDouble() ?: 0.0)
        // Recent audio levels sampled by the service; non-numeric entries become 0.
        val audioLevels = Arguments.createArray()
        for (sample in (status["audioLevels"] as? List<*>).orEmpty()) {
          audioLevels.pushDouble((sample as? Number)?.toDouble() ?: 0.0)
        }
        putArray("audioLevels", audioLevels)
      })
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  // Peeks completed segments without removing them; they stay until
  // acknowledgeCompletedSegments is called for them.
  @ReactMethod
  fun drainCompletedSegments(promise: Promise) {
    try {
      CapturePrefs.recoverOrphanedSession(reactContext)
      val completed = CapturePrefs.peekCompleted(reactContext)
      val array = Arguments.createArray()
      for (segment in completed) {
        array.pushMap(Arguments.createMap().apply {
          putString("segmentId", segment.segmentId)
          putString("path", segment.path)
          putInt("byteLength", segment.byteLength)
          putDouble("openedAt", segment.openedAt.toDouble())
          putDouble("closedAt", segment.closedAt.toDouble())
          putBoolean("hadSpeech", segment.hadSpeech)
          putString("deviceId", segment.deviceId)
          putString("codec", segment.codec)
          putBoolean("encrypted", segment.encrypted)
        })
      }
      promise.resolve(array)
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  // Marks the given completed segments as handled.
  @ReactMethod
  fun acknowledgeCompletedSegments(segmentIds: ReadableArray, promise: Promise) {
    try {
      // A linked set drops duplicate and null ids and keeps the order JS sent.
      val ids = linkedSetOf<String>()
      for (index in 0 until segmentIds.size()) {
        val segmentId = segmentIds.getString(index)
        if (segmentId != null) ids.add(segmentId)
      }
      CapturePrefs.acknowledgeCompleted(reactContext, ids)
      promise.resolve(true)
    } catch (error: Exception) {
      promise.reject("E_CAPTURE", error)
    }
  }

  companion object {
    private const val TAG = "ReflectionCapture"

    // Headless JS task started when a tick arrives while the app is not in the foreground.
    private const val STT_DRAIN_TASK = "ReflectionSttDrain"

    const val EVENT_CAPTURE_TICK = "ReflectionCaptureTick"

    @Volatile private var sharedReactContext: ReactApplicationContext? = null

    // Emits the capture tick to JS; when the app is not resumed, also starts the
    // headless drain task unless one is already running.
    fun emitCaptureTick() {
      val context = sharedReactContext ?: return
      // Without a live React instance, the tick is dropped and no headless task is started.
      if (!context.hasActiveReactInstance()) return
      try {
        context.emitDeviceEvent(EVENT_CAPTURE_TICK)
      } catch (error: Exception) {
        Log.w(TAG, "Capture tick event failed", error)
      }
      // While the app is resumed, the foreground JS handles the tick, so no headless task is
      // needed.
      if (context.lifecycleState == LifecycleState.RESUMED) return
      try {
        val taskContext = HeadlessJsTaskContext.getInstance(context)
        if (!taskContext.hasActiveTasks()) {
          taskContext.startTask(
            HeadlessJsTaskConfig(STT_DRAIN_TASK, Arguments.createMap(), 0, true)
          )
        }
      } catch (error: Exception) {
        Log.w(TAG, "Background STT wake failed", error)
      }
    }
  }
}
