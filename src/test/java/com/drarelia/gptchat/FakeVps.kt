package com.drarelia.gptchat

import com.sun.net.httpserver.HttpServer
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// Test helper: an HTTP server on the configured VPS address (R.string.vps_url) that
// records each request ("path body") and answers every request with [status] and [answer].
class FakeVps(status: Int, answer: String) : AutoCloseable {
    val requests = LinkedBlockingQueue<String>()
    private val server: HttpServer

    init {
        val url = URI(RuntimeEnvironment.getApplication().getString(R.string.vps_url))
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server.createContext("/") { ex ->
            requests.add(ex.requestURI.path + " " + ex.requestBody.readBytes().decodeToString())
            val bytes = answer.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun nextRequest(): String? = requests.poll(10, TimeUnit.SECONDS)

    override fun close() = server.stop(0)
}
