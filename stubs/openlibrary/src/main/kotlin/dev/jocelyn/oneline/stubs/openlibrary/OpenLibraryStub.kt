/*
 * Stand-in for Open Library's book search, which these machines cannot reach. A plain JDK HTTP
 * server on the loopback interface that answers GET /search.json?q=…&limit=…&fields=… by searching
 * its own small catalogue (openlibrary-catalogue.tsv on the class path), in the JSON shape the app
 * reads: {"numFound":n,"docs":[{"key":"/works/…","title":…,"author_name":[…],"first_publish_year":…}]}.
 * Any other path answers 404. Tests start it on a free port; by hand: main(port). The app is
 * pointed at it with the system property oneline.openlibrary.url=http://localhost:<port>.
 */
package dev.jocelyn.oneline.stubs.openlibrary

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One catalogue entry. */
private class Book(val key: String, val title: String, val authors: List<String>, val year: Int?) {
    /** Lower-case title and author words, which the query words are matched against. */
    val words: List<String> = words(title + " " + authors.joinToString(" "))
}

/** Lower-case words of [text], split at anything that is not a letter or digit. */
private fun words(text: String): List<String> =
    text.lowercase().split(Regex("[^\\p{L}\\p{Nd}]+")).filter { it.isNotEmpty() }

/** The search server; [port] 0 picks a free one, read back from [port] once created. */
class OpenLibraryStub(port: Int = 0) : AutoCloseable {
    private val books: List<Book> = loadCatalogue()
    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The port the server listens on. */
    val port: Int get() = server.address.port

    /** The base address to give the app's oneline.openlibrary.url property. */
    val baseUrl: String get() = "http://localhost:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    /** Starts serving in the background and returns this server. */
    fun start(): OpenLibraryStub = apply { server.start() }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        if (exchange.requestURI.path != "/search.json") {
            reply(exchange, 404, """{"error":"not found"}""")
            return
        }
        val params = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val query = words(params["q"] ?: "")
        val limit = params["limit"]?.toIntOrNull() ?: 100
        val fields = params["fields"]?.split(',')?.map { it.trim() }?.toSet()
        // Every query word must begin some title or author word, so a half-typed last word still finds the book.
        val found = if (query.isEmpty()) emptyList() else books.filter { book ->
            query.all { q -> book.words.any { it.startsWith(q) } }
        }
        val docs = found.take(limit).joinToString(",") { toJson(it, fields) }
        reply(exchange, 200, """{"numFound":${found.size},"start":0,"docs":[$docs]}""")
    }

    /** A doc holding only the [fields] asked for, or all four when none were named. */
    private fun toJson(book: Book, fields: Set<String>?): String {
        val all = linkedMapOf(
            "key" to quote(book.key),
            "title" to quote(book.title),
            "author_name" to book.authors.joinToString(",", "[", "]") { quote(it) },
            "first_publish_year" to book.year?.toString(),
        )
        return all.filter { (name, value) -> value != null && (fields == null || name in fields) }
            .entries.joinToString(",", "{", "}") { (name, value) -> "\"$name\":$value" }
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        fun quote(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' || c == '\\' -> append('\\').append(c)
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }

        fun loadCatalogue(): List<Book> {
            val text = OpenLibraryStub::class.java.getResourceAsStream("/openlibrary-catalogue.tsv")
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: error("openlibrary-catalogue.tsv is not on the class path")
            return text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
                val (key, title, authors, year) = line.split('\t')
                Book(key, title, authors.split(';').filter { it.isNotBlank() }, year.toIntOrNull())
            }
        }
    }
}

/** Runs the stand-in by hand on the port given (8080 when none is) until the process is stopped. */
fun main(args: Array<String>) {
    val stub = OpenLibraryStub(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Open Library stand-in listening on ${stub.baseUrl}/search.json")
}
