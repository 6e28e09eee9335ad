/*
 * File-system stand-in: under Robolectric, android.system.Os.link reaches libcore's native Linux
 * calls, which do nothing, so no link appears. This makes the hard link in the JVM's file system,
 * failing with an ErrnoException as the system call would.
 */
package com.melvaza.host

import android.system.ErrnoException
import android.system.OsConstants
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
class ShadowLinuxLink : ShadowLinux() {
    @Implementation
    protected fun link(oldPath: String, newPath: String) {
        try {
            Files.createLink(Paths.get(newPath), Paths.get(oldPath))
        } catch (e: FileAlreadyExistsException) {
            throw ErrnoException("link", OsConstants.EEXIST, e)
        } catch (e: NoSuchFileException) {
            throw ErrnoException("link", OsConstants.ENOENT, e)
        }
    }
}
