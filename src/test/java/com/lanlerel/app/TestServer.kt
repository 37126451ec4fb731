/*
 * Serves answers the test defines from the JDK's built-in HTTP server on a free localhost port,
 * plain or over TLS. Each request is matched by its exact path in routes, and its handler runs on
 * a pool thread before the exchange is closed. url uses the port actually bound, and one lazily
 * built TLS context serves every HTTPS instance.
 */
package com.lanlerel.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** A server on localhost whose paths answer as the test sets; over HTTPS with a self-signed certificate. */
class TestServer(private val https: Boolean = false) : AutoCloseable {
    val routes = ConcurrentHashMap<String, (HttpExchange) -> Unit>()
    private val server: HttpServer = if (https) {
        HttpsServer.create(InetSocketAddress("localhost", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
    } else HttpServer.create(InetSocketAddress("localhost", 0), 0)

    init {
        // A path without a route gets 404 and no body; an exception thrown by a handler is dropped
        // so the exchange is still closed.
        server.createContext("/") { ex ->
            try { routes[ex.requestURI.path]?.invoke(ex) ?: ex.sendResponseHeaders(404, -1) } catch (_: Exception) {}
            ex.close()
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "${if (https) "https" else "http"}://localhost:${server.address.port}$path"

    override fun close() = server.stop(0)

    companion object {
        fun HttpExchange.send(status: Int, body: ByteArray = ByteArray(0), vararg headers: Pair<String, String>) {
            for ((k, v) in headers) responseHeaders.add(k, v)
            // Headers go before sendResponseHeaders; a length of -1 means no body follows,
            // otherwise the exact size is declared and then written.
            sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) responseBody.write(body)
        }

        /** A self-signed certificate for localhost, which this JVM's trust-store setting trusts. */
        private val tls: SSLContext by lazy {
            // An old keystore is deleted first, since keytool refuses to generate an alias that
            // already exists in it.
            val file = File("target/tls.p12").apply { delete() }
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "localhost",
                "-keyalg", "RSA", "-keystore", file.path, "-storepass", "changeit", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-validity", "2").start().waitFor()
            // JSSE reads these properties when the default SSL context is first built, so clients
            // trust this certificate only if nothing in the JVM built that context earlier.
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, "changeit".toCharArray()) } }
            SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "changeit".toCharArray()) }.keyManagers, null, null)
            }
        }
    }
}
