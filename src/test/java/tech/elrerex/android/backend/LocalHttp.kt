/*
 * Serves hand-written HTTP responses over loopback sockets for tests. An accept thread gives each
 * connection its own daemon thread. That thread parses the request line, the headers and a body
 * sized by Content-Length, records the request in [requests], and then writes the string from
 * [answer] or resets the connection. [baseUrl] carries the port the OS picked. [close] ends the
 * accept loop, and withBaseUrl points the client at a server only while a block runs.
 */
package tech.elrerex.android.backend

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * A one-purpose HTTP server on 127.0.0.1 for the rules tests: [answer] gives the whole raw response
 * for a request, or null to reset the connection (no HTTP answer, i.e. status 0 for the client).
 */
class LocalHttp(private val answer: (Request) -> String?) : AutoCloseable {
    /**
     * Header names are lowercased, so lookups must use lowercase keys.
     */
    data class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    /**
     * Port 0 lets the OS pick a free port. The backlog is 50 and the socket is bound to loopback
     * only.
     */
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    /**
     * Synchronized because each connection handler appends from its own thread.
     */
    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    val baseUrl = "http://127.0.0.1:${server.localPort}"

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                // Once the server socket is closed, accept throws. runCatching turns that into
                // null, and break ends the loop.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { serve(socket) }
            }
        }
    }

    /**
     * use closes the socket however serve returns, including the early return for an empty head.
     */
    private fun serve(socket: Socket): Unit = socket.use {
        val input = BufferedInputStream(socket.getInputStream())
        // Reads head lines until the blank line that ends the headers, or until the stream ends.
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        if (head.isEmpty()) return@use
        // Only the first colon splits name from value. When a header repeats, associate keeps the
        // last value.
        val headers = head.drop(1).associate { it.substringBefore(':').lowercase() to it.substringAfter(':').trim() }
        // With no Content-Length the body is empty. readNBytes blocks until that many bytes arrive
        // or the stream ends.
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { input.readNBytes(it, 0, it.size) }
        // The method is the text before the first space and the path is the second space-separated
        // token.
        val request = Request(head[0].substringBefore(' '), head[0].split(' ')[1], headers, String(body))
        requests += request
        val response = answer(request)
        if (response == null) {
            // Linger on with timeout 0 makes the close send a reset instead of a normal shutdown,
            // so the client gets no response at all.
            socket.setSoLinger(true, 0)
        } else {
            socket.getOutputStream().write(response.toByteArray())
            socket.getOutputStream().flush()
        }
    }

    /**
     * Reads byte by byte, so the body bytes after the head stay unread in the same buffered
     * stream. Returns null only at end of stream with nothing read. A line cut off by end of
     * stream is returned without trimming.
     */
    private fun readLine(input: BufferedInputStream): String? {
        val out = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0) return if (out.size() == 0) null else out.toString()
            if (b == '\n'.code) return out.toString().trimEnd('\r')
            out.write(b)
        }
    }

    override fun close() = server.close()

    companion object {
        fun response(status: Int, body: String, type: String = "application/json"): String {
            val bytes = body.toByteArray()
            // The reason phrase is a placeholder the client does not need. Content-Length counts
            // UTF-8 bytes rather than characters, and Connection: close matches the one request
            // served per socket.
            return "HTTP/1.1 $status X\r\nContent-Type: $type\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n$body"
        }

        /** Runs [block] with the client's base-URL setting pointed at [url], then restores it. */
        fun <T> withBaseUrl(url: String, block: () -> T): T {
            // The previous value may be null. In that case the finally block clears the property
            // instead of restoring it, even when [block] throws.
            val previous = System.getProperty("elrerex.backend.url")
            System.setProperty("elrerex.backend.url", url)
            try {
                return block()
            } finally {
                if (previous == null) System.clearProperty("elrerex.backend.url") else System.setProperty("elrerex.backend.url", previous)
            }
        }
    }
}
