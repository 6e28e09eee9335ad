/*
 * Round-trips secrets through the secrets module over host command lines, including the delete and
 * missing-key cases. It then reads the module's shared preferences file to check that only
 * encrypted entries are stored. None of the key names or values may appear in clear text.
 */
package app.reflection.nativemodule

import com.melvaza.host.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecretsModuleTest {
    @Test
    fun secretsRoundTripAndAreStoredEncrypted() {
        val host = Host.start()
        fun call(line: String) = host.run("ReflectionSecrets.$line")

        assertEquals("resolve true", call("""setSecret ["openai_key", "sk-live-1234"]"""))
        assertEquals("resolve true", call("""setSecret ["groq_key", "gsk-5678"]"""))
        assertEquals("resolve \"sk-live-1234\"", call("""getSecret ["openai_key"]"""))
        assertEquals("resolve \"gsk-5678\"", call("""getSecret ["groq_key"]"""))
        // An unknown key resolves to null rather than rejecting.
        assertEquals("resolve null", call("""getSecret ["missing_key"]"""))
        assertEquals("resolve true", call("""deleteSecret ["openai_key"]"""))
        assertEquals("resolve null", call("""getSecret ["openai_key"]"""))
        // Deleting one key leaves the other readable.
        assertEquals("resolve \"gsk-5678\"", call("""getSecret ["groq_key"]"""))

        // Idles so that the preference writes reach the XML file before it is read.
        host.idle(50)
        val xml = File(host.app.applicationInfo.dataDir, "shared_prefs/reflection_secrets.xml").readText()
        // The one kept entry and the two Tink keysets, none of it in clear.
        assertEquals(xml, 3, Regex("<string name=").findAll(xml).count())
        // The assertion message names the leaked text, so a failure shows which string was found.
        listOf("openai_key", "sk-live-1234", "groq_key", "gsk-5678").forEach { assertFalse(it, xml.contains(it)) }
    }
}
