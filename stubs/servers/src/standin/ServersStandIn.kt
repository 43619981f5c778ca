// Stand-in for the game's servers: serves root/<host>/<path> on 127.0.0.1, reached as an HTTP proxy.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class ServersStandIn(var root: File) {
    private var server: HttpServer? = null

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { serve(it) }
        s.executor = null
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun serve(ex: HttpExchange) {
        ex.use {
            val uri = ex.requestURI
            val host = uri.host ?: ex.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
            val hostDir = File(root, host)
            // Unknown host: close with no response, the client sees it as unreachable
            if (host.isEmpty() || !hostDir.isDirectory) return
            val file = File(hostDir, uri.path.orEmpty())
            if (!file.isFile) {
                ex.sendResponseHeaders(404, -1)
                return
            }
            val bytes = file.readBytes()
            var from = 0
            var to = bytes.size - 1
            var code = 200
            val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range").orEmpty())
            if (range != null) {
                from = range.groupValues[1].toInt()
                if (range.groupValues[2].isNotEmpty()) to = minOf(to, range.groupValues[2].toInt())
                if (from > to) {
                    ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
                    ex.sendResponseHeaders(416, -1)
                    return
                }
                code = 206
                ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
            }
            val length = to - from + 1
            ex.responseHeaders.set("Accept-Ranges", "bytes")
            ex.responseHeaders.set("Content-Length", length.toString())
            if (ex.requestMethod == "HEAD" || length == 0) {
                ex.sendResponseHeaders(code, -1)
            } else {
                ex.sendResponseHeaders(code, length.toLong())
                ex.responseBody.write(bytes, from, length)
            }
        }
    }
}
