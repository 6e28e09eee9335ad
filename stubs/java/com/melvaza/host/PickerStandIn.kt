/*
 * Document picker stand-in: `host pick <path>` answers the open (or next) ACTION_OPEN_DOCUMENT
 * request with a content:// URI serving that file, as a DocumentsProvider would; `host pick cancel`
 * answers it RESULT_CANCELED. The answer reaches the app through the React context's
 * onActivityResult, as the activity would deliver it.
 */
package com.melvaza.host

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

object PickerStandIn : HostCommands {
    private const val AUTHORITY = "com.melvaza.host.documents"

    override val commands = mapOf<String, (Host, List<String>) -> Unit>(
        "pick" to { host, args ->
            // The module opens the picker from the main thread: give it up to 5 s to get there.
            // Other activities started meanwhile (a share chooser) are passed over.
            var request: ShadowActivity.IntentForResult? = null
            repeat(1000) {
                while (request == null) {
                    val next = shadowOf(host.activity).nextStartedActivityForResult ?: break
                    if (next.intent.action == Intent.ACTION_OPEN_DOCUMENT) request = next
                }
                if (request == null) host.idle(5)
            }
            val open = checkNotNull(request) { "No document picker is open" }
            if (args == listOf("cancel")) {
                host.context.onActivityResult(host.activity, open.requestCode, Activity.RESULT_CANCELED, null)
            } else {
                Robolectric.setupContentProvider(Documents::class.java, AUTHORITY)
                val file = File(args.joinToString(" ")).absoluteFile
                val uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.path).build()
                host.context.onActivityResult(host.activity, open.requestCode, Activity.RESULT_OK, Intent().setData(uri))
            }
        },
    )

    /** Serves the picked files: their name and size, their bytes, and a type guessed from the name. */
    class Documents : ContentProvider() {
        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val file = File(uri.path!!)
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            return MatrixCursor(columns).apply {
                addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name })
            }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
