/*
 * Tests drive ReflectionCapture through Host script lines: the Host's simulated wearable or phone
 * mic plays the TALK recording, simulated time advances with idle, and replies are parsed as JSON.
 * They check clip rotation on length and on pause, sealed clips, status fields, boot-time
 * listening, battery and Bluetooth link reports. PacketReassembler and ClipClock are also fed
 * hand-made input directly. decodedMs reads every stored clip back through ClipFiles.oggBytes, so
 * sealed and plain clips are measured the same way.
 */
package app.reflection.nativemodule

import com.melvaza.host.Host
import io.github.jaredmdobson.concentus.OpusDecoder
import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host.start()
    }

    private fun call(line: String) = host.run("ReflectionCapture.$line")
    /**
     * Only "resolve " is stripped; a reject reply makes the JSON parse throw.
     */
    private fun obj(line: String) = JSONObject(call(line).removePrefix("resolve "))
    private fun arr(line: String) = JSONArray(call(line).removePrefix("resolve "))
    /**
     * Starts capture on MAC with segment c-1; extra is spliced before the closing brace, so it
     * must begin with a comma.
     */
    private fun startOmi(extra: String = "") =
        call("startCapture [{\"deviceId\":\"$MAC\",\"conversationId\":\"c\",\"segmentId\":\"c-1\",\"codec\":\"opus:16000\"$extra}]")
    /**
     * Counts output lines with the prefix while holding host.output's monitor.
     */
    private fun printed(prefix: String) = synchronized(host.output) { host.output.count { it.startsWith(prefix) } }

    /** Milliseconds of audio in a stored clip, decoded from its (unsealed) Ogg bytes. */
    private fun decodedMs(id: String): Int {
        val demux = OggOpusDemux(ClipFiles.oggBytes(host.app, id)!!)
        val decoder = OpusDecoder(16000, 1)
        // 1920 samples is 120 ms at 16 kHz, the longest Opus frame.
        val pcm = ShortArray(1920)
        var samples = 0
        while (true) {
            // samples / 16 turns 16 kHz samples into ms: 32000 samples → 2000 ms.
            val packet = demux.nextPacket() ?: return samples / 16
            samples += decoder.decode(packet, 0, packet.size, pcm, 0, pcm.size, false)
        }
    }

    @Test
    fun wearableCaptureRotatesOnLengthAndOnPause() {
        // 0.4 s silence, ~2 s speech, 1.6 s silence; 5 packets left out at 2 s.
        host.run("host omi $MAC $TALK skip 5")
        // maxClipMs caps each clip at 2000 ms; the one pause cut applies from age 0 and cuts after
        // 600 ms of quiet.
        startOmi(",\"maxClipMs\":2000,\"pauseCuts\":[{\"fromAgeMs\":0,\"quietMs\":600}]")
        // 1300 ms in is past the 0.4 s lead silence, so speech has been heard.
        host.idle(1300)
        val live = obj("getCaptureStatus []")
        assertTrue(live.getBoolean("active") && live.getBoolean("connected") && live.getBoolean("hadSpeech"))
        assertTrue(live.getInt("frames") > 40 && live.getInt("bytesWritten") > 1000)
        assertTrue(live.getJSONArray("audioLevels").length() > 0)
        // 3400 more ms brings the total to 4.7 s, past the 4 s recording.
        host.idle(3400)

        val clips = arr("drainCompletedSegments []")
        assertEquals(clips.toString(), 2, clips.length())
        val first = clips.getJSONObject(0)
        val second = clips.getJSONObject(1)
        assertEquals("c-1", first.getString("segmentId"))
        // The first clip is cut at the 2000 ms cap, within 40 ms.
        assertEquals(2000.0, decodedMs("c-1").toDouble(), 40.0)
        // The second clip ends on the pause after speech, before its length cap.
        assertTrue(second.getBoolean("hadSpeech") && decodedMs(second.getString("segmentId")) in 300..1900)
        for (clip in listOf(first, second)) {
            assertEquals(File(clip.getString("path")).length(), clip.getLong("byteLength"))
            assertEquals(MAC, clip.getString("deviceId"))
            assertFalse(clip.getBoolean("encrypted"))
        }
        // Acknowledging both ids removes them from the queue that drain returns.
        call("acknowledgeCompletedSegments [[\"c-1\",\"${second.getString("segmentId")}\"]]")
        assertEquals(0, arr("drainCompletedSegments []").length())

        val stopped = obj("stopCapture []")
        // The five packets left out of the wearable stream show up as droppedPackets.
        assertTrue(stopped.getInt("droppedPackets") > 0 && stopped.getInt("frames") > 150)
        // The clip closed by stop holds the trailing silence: over 500 ms, with no speech.
        assertTrue(decodedMs(stopped.getString("segmentId")) > 500 && !stopped.getBoolean("hadSpeech"))
        assertFalse(obj("getCaptureStatus []").getBoolean("active"))
    }

    @Test
    fun phoneCaptureSealsClipsOpenedWithPreSkip() {
        host.run("host mic $TALK")
        call("startCapture [{\"deviceId\":\"phone\",\"conversationId\":\"p\",\"segmentId\":\"p-1\",\"codec\":\"opus:16000\"," +
            "\"source\":\"phone\",\"encryptAudio\":true,\"pauseCuts\":[{\"fromAgeMs\":0,\"quietMs\":600}]}]")
        // 3800 ms covers the speech and the pause after it, so a cut clip is queued.
        host.idle(3800)
        val clip = arr("drainCompletedSegments []").getJSONObject(0)
        assertTrue(clip.getBoolean("encrypted") && clip.getBoolean("hadSpeech"))
        val sealed = File(clip.getString("path"))
        assertEquals("p-1.enc", sealed.name)
        assertNotEquals("OggS", String(sealed.readBytes().copyOf(4)))
        // oggBytes opens the sealed clip back into Ogg bytes.
        val ogg = ClipFiles.oggBytes(host.app, "p-1")!!
        // OpusHead follows the first page's 27-byte header and 1-byte segment table; pre-skip at +10.
        assertEquals("OpusHead", String(ogg, 28, 8))
        // Pre-skip is a 16-bit little-endian field: 28 + 10 = 38, read from bytes 38 and 39.
        assertTrue((ogg[38].toInt() and 0xFF) or ((ogg[39].toInt() and 0xFF) shl 8) > 0)
        assertTrue(decodedMs("p-1") > 1500)
        assertTrue(obj("stopCapture []").getString("path").endsWith(".enc"))
    }

    @Test
    fun rotateCaptureOpensNextClipAndTicksJsInBackground() {
        // With no capture running, rotate resolves null.
        assertEquals("resolve null", call("rotateCapture []"))
        host.run("host omi $MAC $TALK")
        startOmi()
        host.run("host background")
        // Rotation works while the app is in the background and returns the new segment, which
        // status then reports.
        val next = obj("rotateCapture []")
        assertNotEquals("c-1", next.getString("segmentId"))
        assertEquals(next.getString("segmentId"), obj("getCaptureStatus []").getString("segmentId"))
        assertEquals(next.getLong("openedAt"), obj("getCaptureStatus []").getLong("openedAt"))
        // The rotated-out clip c-1 is queued for drain.
        assertEquals("c-1", arr("drainCompletedSegments []").getJSONObject(0).getString("segmentId"))
        host.idle(50)
        // One rotation yields exactly one tick event and one drain task.
        assertEquals(1, printed("event ReflectionCaptureTick"))
        assertEquals(1, printed("task ReflectionSttDrain"))
        call("stopCapture []")
    }

    @Test
    fun killedSessionClipIsQueuedOnceAndReadable() {
        host.run("host omi $MAC $TALK")
        startOmi()
        host.idle(1500)
        // The host kill ends the session; its open clip must still be queued.
        host.run("host kill")
        assertFalse(obj("getCaptureStatus []").getBoolean("active"))
        val clips = arr("drainCompletedSegments []")
        assertEquals(1, clips.length())
        // A second drain returns the same clip, since drain keeps entries until they are
        // acknowledged.
        assertEquals(1, arr("drainCompletedSegments []").length())
        assertEquals("c-1", clips.getJSONObject(0).getString("segmentId"))
        assertTrue(decodedMs("c-1") > 1000)
    }

    @Test
    fun audioStrengthIsHigherInSpeechThanInSilence() {
        host.run("host mic $TALK")
        call("startCapture [{\"deviceId\":\"phone\",\"conversationId\":\"p\",\"segmentId\":\"p-1\",\"codec\":\"opus:16000\",\"source\":\"phone\"}]")
        // Maximum of five readings 40 ms apart, 200 ms in all.
        val strength = { (0 until 5).maxOf { host.idle(40); call("getAudioStrength []").removePrefix("resolve ").toDouble() } }
        // At 50 ms, readings fall inside the 0.4 s lead silence.
        host.idle(50)
        val silence = strength()
        // Readings now span about 1190 to 1350 ms, inside the speech.
        host.idle(900)
        val speech = strength()
        assertTrue("$speech vs $silence", speech > 0.01 && speech > 10 * silence)
        call("stopCapture []")
    }

    @Test
    fun startCaptureRejectsBadConfig() {
        assertEquals("reject E_CAPTURE deviceId is required", call("startCapture [{\"conversationId\":\"c\",\"segmentId\":\"s\",\"codec\":\"opus:16000\"}]"))
        assertEquals("reject E_CAPTURE Unsupported protocol: acme", startOmi(",\"protocol\":\"acme\""))
        // Neither rejected config leaves capture active.
        assertFalse(obj("getCaptureStatus []").getBoolean("active"))
    }

    @Test
    fun bootListenRunsTheBootDeviceSession() {
        host.run("host omi $MAC $TALK")
        call("setBootDevice [\"$MAC\"]")
        host.run("host boot")
        host.idle(100)
        // Boot starts the foreground service with the BOOT action and one boot-listen task.
        assertEquals(1, printed("service CaptureForegroundService app.reflection.capture.BOOT"))
        assertEquals(1, printed("task ReflectionBootListen"))
        startOmi()
        host.idle(300)
        assertTrue(obj("getCaptureStatus []").getBoolean("connected"))
        call("finishBootListen []")
        host.idle(50)
        // finishBootListen leaves the service running while capture holds it; stopCapture stops
        // it.
        assertEquals(0, printed("service CaptureForegroundService stopped"))
        call("stopCapture []")
        host.idle(50)
        assertEquals(1, printed("service CaptureForegroundService stopped"))
        val events = arr("drainBootEvents []")
        assertTrue(events.toString(), events.length() >= 3 && events.getJSONObject(0).getString("deviceId") == MAC)
        // Drain empties the boot event queue.
        assertEquals(0, arr("drainBootEvents []").length())

        call("setBootDevice [null]")
        host.run("host boot")
        host.idle(100)
        // The count is cumulative, so staying at 1 means no boot device leads to no second service
        // start.
        assertEquals(1, printed("service CaptureForegroundService app.reflection.capture.BOOT"))
    }

    @Test
    fun readBatteryLevelAnswersWithOrWithoutLink() {
        // Without a link there is no battery level.
        assertEquals("resolve null", call("readBatteryLevel []"))
        host.run("host omi $MAC $TALK battery 57")
        startOmi()
        host.idle(200)
        assertEquals("resolve 57", call("readBatteryLevel []"))
        call("stopCapture []")
    }

    @Test
    fun bluetoothLinkReportsAndReleasesOnlyStaleLinks() {
        host.run("host omi $MAC $TALK bonded")
        startOmi()
        host.idle(200)
        // The lowercase address still finds the link; each call returns osConnected, bonded and
        // captureHoldsLink.
        val link = { listOf("osConnected", "bonded", "captureHoldsLink").map { obj("getBluetoothLink [\"${MAC.lowercase()}\"]").getBoolean(it) } }
        assertEquals(listOf(true, true, true), link())
        // A link held by capture is not released.
        assertEquals("resolve false", call("releaseStaleLink [\"$MAC\"]"))
        call("stopCapture []")
        assertEquals(listOf(false, true, false), link())
        // The host connects the device at OS level without capture, so the link is now stale and
        // release succeeds.
        host.run("host link $MAC")
        assertEquals(listOf(true, true, false), link())
        assertEquals("resolve true", call("releaseStaleLink [\"$MAC\"]"))
        assertEquals(listOf(false, true, false), link())
        // An unparseable address resolves false.
        assertEquals("resolve false", call("releaseStaleLink [\"not-an-address\"]"))
    }

    @Test
    fun framerReassemblesFragmentsAndCountsLostNotifications() {
        val framer = PacketReassembler()
        fun note(counter: Int, fragment: Int, vararg bytes: Int) =
            framer.push(byteArrayOf(counter.toByte(), (counter shr 8).toByte(), fragment.toByte()) + ByteArray(bytes.size) { bytes[it].toByte() })
        // First notification: fragment 0 starts packet [1, 2].
        assertTrue(note(0xFFFF, 0, 1, 2).packets.isEmpty())
        // (0 − 0xFFFF) and 0xFFFF = 1, so nothing is lost and fragment 1 appends 3.
        assertTrue(note(0, 1, 3).packets.isEmpty())
        // The counter wraps; fragment 0 completes the packet before it.
        val next = note(1, 0, 9)
        assertEquals(listOf(listOf<Byte>(1, 2, 3)), next.packets.map { it.toList() })
        assertEquals(0, next.dropped)
        // Counter 2 is lost: packet [9…] is broken and dropped, with the fragment after the gap.
        assertEquals(1, note(3, 1, 7).dropped)
        val after = note(4, 0, 5)
        // Broken packet [9] is not emitted when fragment 0 arrives.
        assertTrue(after.packets.isEmpty() && after.dropped == 0)
        // A repeated counter is a duplicate.
        assertEquals(0, note(4, 0, 6).dropped)
        assertEquals(listOf(listOf<Byte>(5)), note(5, 0, 8).packets.map { it.toList() })
    }

    @Test
    fun clipClockCutsAtLengthAndOnPauseOnlyAfterSpeech() {
        val cuts = listOf(PauseCut(0, 600), PauseCut(1000, 200))
        // Age 99 is below the only cut's fromAgeMs of 100, so no quiet limit applies.
        assertNull(CaptureForegroundService.pauseCutQuietMs(listOf(PauseCut(100, 600)), 99.0))
        // Both cuts apply at age 1000 and the answer is 200.
        assertEquals(200L, CaptureForegroundService.pauseCutQuietMs(cuts, 1000.0))
        val clock = ClipClock()
        // Quiet before any speech never cuts.
        assertFalse((1..40).any { clock.onFrame(20.0, false, false, 0, cuts) })
        clock.reset()
        assertFalse(clock.onFrame(20.0, true, true, 0, cuts))
        assertFalse((1..29).any { clock.onFrame(20.0, false, true, 0, cuts) })
        // After one frame with both flags true, 29 quiet 20 ms frames (580 ms) do not cut; the
        // 30th reaches 600 ms and does.
        assertTrue(clock.onFrame(20.0, false, true, 0, cuts))
        clock.reset()
        assertFalse(clock.onFrame(20.0, true, true, 40, emptyList()))
        // With 40 as the fourth argument and no cuts, the second 20 ms frame, at 40 ms, cuts.
        assertTrue(clock.onFrame(20.0, true, true, 40, emptyList()))
    }

    companion object {
        const val MAC = "A4:C1:38:00:00:01"

        /** 0.4 s silence, espeak-ng speech (~2 s), 1.6 s silence; 16 kHz mono. */
        val TALK: File by lazy {
            // Built once per JVM on first use, in a fresh temp dir.
            val dir = Files.createTempDirectory("capture").toFile()
            // check throws when a tool exits non-zero; inheritIO passes the tools' output through.
            fun sh(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0)
            sh("espeak-ng", "-w", "$dir/raw.wav", "Good morning, this is a test of the capture.")
            // sox resamples to 16000 Hz, mono, 16-bit, and pads 0.4 s of silence before and 1.6 s
            // after.
            sh("sox", "$dir/raw.wav", "-r", "16000", "-c", "1", "-b", "16", "$dir/talk.wav", "pad", "0.4", "1.6")
            File(dir, "talk.wav")
        }
    }
}
