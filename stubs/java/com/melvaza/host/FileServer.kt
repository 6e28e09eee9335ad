/*
 * Stand-in for the download servers the app fetches models from: a small HTTP file server on
 * 127.0.0.1 serving one folder. `/status/<code>` answers that status, `/redirect/<file>` redirects
 * to `/<file>`, and an optional rate (bytes per second) slows the body down.
 */
package com.melvaza.host

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object FileServer {
    /** Starts a server for [dir] and returns its base URL. */
    fun start(dir: File, bytesPerSecond: Long?): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path.removePrefix("/")
                val file = File(dir, path)
                when {
                    path.startsWith("status/") -> it.sendResponseHeaders(path.removePrefix("status/").toInt(), -1)
                    path.startsWith("redirect/") -> {
                        it.responseHeaders.add("Location", "/" + path.removePrefix("redirect/"))
                        it.sendResponseHeaders(302, -1)
                    }
                    !file.isFile -> it.sendResponseHeaders(404, -1)
                    else -> {
                        it.sendResponseHeaders(200, file.length())
                        val chunk = bytesPerSecond?.let { rate -> (rate / 20).toInt().coerceAtLeast(1) } ?: 65_536
                        file.inputStream().use { input ->
                            val buffer = ByteArray(chunk)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                it.responseBody.write(buffer, 0, read)
                                if (bytesPerSecond != null) {
                                    it.responseBody.flush()
                                    Thread.sleep(50)
                                }
                            }
                        }
                    }
                }
            }
        }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.start()
        return "http://127.0.0.1:${server.address.port}/"
    }
}
