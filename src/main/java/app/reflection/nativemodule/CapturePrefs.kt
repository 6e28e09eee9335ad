/*
 * Keeps capture state in one private SharedPreferences file as JSON strings: an opt-in boot device
 * id with a capped log of boot events, the active session record, and a ledger of completed clips.
 * While a session is active, saveSession stores it. Once no session is live,
 * recoverOrphanedSession loads the leftover record, finalizes its clip through ClipFiles, enqueues
 * it in the ledger and clears the record. Readers peek the ledger and acknowledge segment ids to
 * remove entries. Two in-process locks serialize the read-modify-write cycles on the event log and
 * on the ledger.
 */
package app.reflection.nativemodule

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object CapturePrefs {
    private const val PREFS = "reflection_capture"
    private const val KEY_SESSION = "session"
    private const val KEY_COMPLETED = "completed"
    private const val KEY_BOOT_DEVICE = "boot_device"
    private const val KEY_BOOT_EVENTS = "boot_events"
    private const val MAX_BOOT_EVENTS = 50
    private const val BOOT_TAG = "ReflectionBoot"
    /**
     * Separate locks keep boot-event logging and ledger updates from blocking each other; each
     * guards one key's read-modify-write.
     */
    private val completedLock = Any()
    private val bootEventsLock = Any()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // --- Boot listen --------------------------------------------------------

    /**
     * Opt the device in to background pickup at boot, or clear it with null
     * or a blank id.
     */
    fun setBootDevice(context: Context, deviceId: String?) {
        val editor = prefs(context).edit()
        // A whitespace-only id also removes the key, so a stored value is never blank.
        if (deviceId.isNullOrBlank()) editor.remove(KEY_BOOT_DEVICE)
        else editor.putString(KEY_BOOT_DEVICE, deviceId)
        editor.apply()
    }

    fun bootDevice(context: Context): String? = prefs(context).getString(KEY_BOOT_DEVICE, null)

    /**
     * Opt-in is the presence of the key alone; no separate flag exists.
     */
    fun bootListenEnabled(context: Context): Boolean = bootDevice(context) != null

    /**
     * Boot-listen diagnostics: logs the message and appends it, with time
     * and boot device, to a persisted event list.
     */
    fun appendBootEvent(context: Context, message: String) {
        Log.i(BOOT_TAG, message)
        synchronized(bootEventsLock) {
            // An unparsable stored list is replaced by an empty one, so earlier events are dropped
            // rather than the new event being lost.
            val events = try {
                JSONArray(prefs(context).getString(KEY_BOOT_EVENTS, "[]"))
            } catch (_: Exception) {
                JSONArray()
            }
            events.put(
                JSONObject()
                    .put("at", System.currentTimeMillis())
                    .put("deviceId", bootDevice(context) ?: "")
                    .put("message", message)
            )
            // Keep only a bounded tail of the newest events.
            val trimmed = JSONArray()
            // With 51 events after the put, this starts at index 1 and keeps indices 1..50,
            // discarding only the oldest.
            for (i in maxOf(0, events.length() - MAX_BOOT_EVENTS) until events.length()) {
                trimmed.put(events.get(i))
            }
            // apply writes to disk in the background, but the in-memory value is updated at once,
            // so the next locked read sees this event.
            prefs(context).edit().putString(KEY_BOOT_EVENTS, trimmed.toString()).apply()
        }
    }

    /**
     * Reading and removing happen under the same lock as appendBootEvent, so an event cannot slip
     * in between and be erased unreturned.
     */
    fun drainBootEvents(context: Context): JSONArray = synchronized(bootEventsLock) {
        val events = try {
            JSONArray(prefs(context).getString(KEY_BOOT_EVENTS, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
        prefs(context).edit().remove(KEY_BOOT_EVENTS).apply()
        events
    }

    // --- Active session ----------------------------------------------------

    fun saveSession(context: Context, session: CaptureSessionState?) {
        val editor = prefs(context).edit()
        // An inactive session is treated like null and erases the record, so this method only ever
        // persists active sessions.
        if (session == null || !session.active) {
            editor.remove(KEY_SESSION)
        } else {
            val obj = JSONObject()
                .put("deviceId", session.deviceId)
                .put("conversationId", session.conversationId)
                .put("segmentId", session.segmentId)
                .put("codec", session.codec)
                .put("maxClipMs", session.maxClipMs)
                .put("openedAt", session.openedAt)
                .put("title", session.title)
                .put("body", session.body)
                .put("active", session.active)
                .put("source", session.source)
                .put("preSkip", session.preSkip)
                .put("hadSpeech", session.hadSpeech)
                .put("encryptAudio", session.encryptAudio)
                .put("pauseCuts", pauseCutsJson(session.pauseCuts))
                .put("protocol", session.protocol)
                .put("listenStartedAt", session.listenStartedAt)
                .put("processingMode", session.processingMode)
                .put("conversationIdleMs", session.conversationIdleMs)
                .put("wakeWindowMs", session.wakeWindowMs)
            // Keys written here must match those read in loadSession.
            editor.putString(KEY_SESSION, obj.toString())
        }
        editor.apply()
    }

    fun loadSession(context: Context): CaptureSessionState? {
        val raw = prefs(context).getString(KEY_SESSION, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            // Missing required fields make getString or getLong throw. Optional fields fall back
            // to defaults, so records lacking newer keys still load.
            CaptureSessionState(
                deviceId = obj.getString("deviceId"),
                conversationId = obj.getString("conversationId"),
                segmentId = obj.getString("segmentId"),
                codec = obj.getString("codec"),
                maxClipMs = obj.getLong("maxClipMs"),
                openedAt = obj.getLong("openedAt"),
                title = obj.optString("title", "Melvaza is listening"),
                body = obj.optString("body", "Capturing conversation audio from your Omi wearable"),
                active = obj.optBoolean("active", true),
                source = obj.optString("source", "omi"),
                preSkip = obj.optInt("preSkip", 0),
                hadSpeech = obj.optBoolean("hadSpeech", false),
                encryptAudio = obj.optBoolean("encryptAudio", false),
                pauseCuts = parsePauseCuts(obj.optJSONArray("pauseCuts")),
                protocol = obj.optString("protocol", "omi"),
                listenStartedAt = obj.optLong("listenStartedAt", 0L),
                processingMode = obj.optString("processingMode", ""),
                conversationIdleMs = obj.optLong("conversationIdleMs", 0L),
                wakeWindowMs = obj.optLong("wakeWindowMs", 0L),
            )
        } catch (_: Exception) {
            // A corrupt or incomplete record is reported the same way as no record.
            null
        }
    }

    @Throws(JSONException::class)
    fun pauseCutsJson(cuts: List<PauseCut>): JSONArray {
        val array = JSONArray()
        cuts.forEach { cut ->
            array.put(JSONObject().put("fromAgeMs", cut.fromAgeMs).put("quietMs", cut.quietMs))
        }
        return array
    }

    fun parsePauseCuts(array: JSONArray?): List<PauseCut> {
        if (array == null) return emptyList()
        val out = mutableListOf<PauseCut>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            // The -1 defaults make a missing field fail the check below.
            val fromAgeMs = obj.optLong("fromAgeMs", -1L)
            val quietMs = obj.optLong("quietMs", -1L)
            // fromAgeMs may be 0 but quietMs must be positive, so {fromAgeMs: 0, quietMs: 0} is
            // dropped.
            if (fromAgeMs >= 0L && quietMs > 0L) {
                out.add(PauseCut(fromAgeMs, quietMs))
            }
        }
        // Output is ascending by fromAgeMs whatever order the array was stored in.
        return out.sortedBy { it.fromAgeMs }
    }

    // --- Completed-clip ledger ---------------------------------------------

    private fun readCompleted(prefs: SharedPreferences): JSONArray =
        try { JSONArray(prefs.getString(KEY_COMPLETED, "[]")) } catch (_: Exception) { JSONArray() }

    fun enqueueCompleted(context: Context, segment: CompletedSegment) {
        synchronized(completedLock) {
            val prefs = prefs(context)
            val array = readCompleted(prefs)
            for (i in 0 until array.length()) {
                // A segment id already in the ledger returns without writing, so repeated enqueues
                // of one clip leave a single entry.
                if (array.optJSONObject(i)?.optString("segmentId") == segment.segmentId) return
            }
            array.put(
                JSONObject()
                    .put("segmentId", segment.segmentId)
                    .put("path", segment.path)
                    .put("byteLength", segment.byteLength)
                    .put("openedAt", segment.openedAt)
                    .put("closedAt", segment.closedAt)
                    .put("hadSpeech", segment.hadSpeech)
                    .put("deviceId", segment.deviceId)
                    .put("codec", segment.codec)
                    .put("encrypted", segment.encrypted),
            )
            // commit is synchronous, unlike apply elsewhere, so the ledger is on disk before this
            // returns.
            prefs.edit().putString(KEY_COMPLETED, array.toString()).commit()
        }
    }

    fun peekCompleted(context: Context): List<CompletedSegment> {
        // Only the read is locked; parsing works on a snapshot, so later enqueues or
        // acknowledgements do not change the returned list.
        val array = synchronized(completedLock) { readCompleted(prefs(context)) }
        val segments = mutableListOf<CompletedSegment>()
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            try {
                segments.add(
                    CompletedSegment(
                        segmentId = obj.getString("segmentId"),
                        path = obj.getString("path"),
                        byteLength = obj.getInt("byteLength"),
                        openedAt = obj.getLong("openedAt"),
                        closedAt = obj.getLong("closedAt"),
                        hadSpeech = obj.optBoolean("hadSpeech", true),
                        deviceId = obj.optString("deviceId").takeIf { it.isNotEmpty() },
                        codec = obj.optString("codec").takeIf { it.isNotEmpty() },
                        // Entries without the flag are treated as unencrypted.
                        encrypted = obj.optBoolean("encrypted", false),
                    ),
                )
            } catch (_: Exception) {
                // Skip malformed entries
            }
        }
        return segments
    }

    fun acknowledgeCompleted(context: Context, segmentIds: Set<String>) {
        // An empty set returns before any read or write.
        if (segmentIds.isEmpty()) return
        synchronized(completedLock) {
            val prefs = prefs(context)
            val array = readCompleted(prefs)
            val remaining = JSONArray()
            for (i in 0 until array.length()) {
                // Non-object entries are skipped and not copied, so any acknowledgement also drops
                // them from the ledger.
                val obj = array.optJSONObject(i) ?: continue
                if (obj.optString("segmentId") in segmentIds) continue
                remaining.put(obj)
            }
            prefs.edit().putString(KEY_COMPLETED, remaining.toString()).commit()
        }
    }

    // --- Orphan recovery ----------------------------------------------------

    /**
     * Finalizes the clip file of a saved but unfinished session and queues it
     * as a completed segment. Returns false when no clip file is available.
     */
    fun queueOrphanedClip(context: Context, saved: CaptureSessionState): Boolean {
        val stored = ClipFiles.storedFile(context, saved.segmentId) ?: return false
        // The clip's own last-write time bounds closedAt.
        val audioEndedAt = stored.lastModified()
        // If finalizing throws, the file is looked up again. If either step yields null, the
        // method returns false and nothing is queued.
        val finalized = try {
            ClipFiles.finalizeOrphan(context, saved.segmentId, saved.codec, saved.encryptAudio)
        } catch (_: Exception) {
            // Fall back to the stored file as it is.
            ClipFiles.storedFile(context, saved.segmentId)
        } ?: return false
        val segment = CompletedSegment(
            segmentId = saved.segmentId,
            path = finalized.absolutePath,
            byteLength = finalized.length().toInt(),
            openedAt = saved.openedAt,
            closedAt = maxOf(saved.openedAt, audioEndedAt),
            hadSpeech = saved.hadSpeech,
            deviceId = saved.deviceId,
            codec = saved.codec,
            encrypted = finalized.name.endsWith(".enc"),
        )
        enqueueCompleted(context, segment)
        return true
    }

    /**
     * When no capture session is running, queues the clip of a persisted
     * session left behind and clears the persisted record.
     */
    fun recoverOrphanedSession(context: Context) {
        // A live session means its clip is still being written, so it must not be queued as
        // orphaned.
        if (CaptureForegroundService.currentSession() != null) return
        val saved = loadSession(context) ?: return
        // The result is ignored and the record is cleared even when no clip file exists, so a
        // missing clip is not retried on later calls.
        queueOrphanedClip(context, saved)
        saveSession(context, null)
    }

    /** Clears the persisted active-session record. */
    fun clearActive(context: Context) {
        saveSession(context, null)
    }
}
