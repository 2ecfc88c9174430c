// Stand-in for the app's signer API and the object store it signs for: a small HTTP server on
// 127.0.0.1 that serves just what ApiClient calls. For the tests and the example only.
package signer

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SignerServer : AutoCloseable {
  private val gson = Gson()
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

  /** The objects stored, by key. */
  val objects = ConcurrentHashMap<String, ByteArray>()
  /** The parts stored, by upload id, then part number. */
  private val parts = ConcurrentHashMap<String, ConcurrentHashMap<Int, ByteArray>>()
  /** The JSON bodies posted to debug-upload-error. */
  val debugBodies = CopyOnWriteArrayList<String>()
  /** How many PUTs of bytes it has taken, refused or not. */
  val putCount = AtomicInteger()

  private val refusals = AtomicInteger()
  @Volatile private var partToDrop = 0

  val url: String get() = "http://127.0.0.1:${server.address.port}"

  init {
    server.executor = Executors.newCachedThreadPool()
    server.createContext("/") { exchange -> exchange.use { handle(it) } }
    server.start()
  }

  /** The next [count] PUTs of bytes are answered 500 and not stored. */
  fun refuseNextPuts(count: Int) {
    refusals.set(count)
  }

  /** At the next complete-multipart, part [partNumber] is dropped from the store, once. */
  fun dropPartOnce(partNumber: Int) {
    partToDrop = partNumber
  }

  override fun close() {
    server.stop(0)
  }

  private fun handle(exchange: HttpExchange) {
    val path = exchange.requestURI.rawPath.split("/").filter { it.isNotEmpty() }
    val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
      val (name, value) = it.split("=", limit = 2)
      name to URLDecoder.decode(value, "UTF-8")
    }
    val body = exchange.requestBody.readBytes()
    val method = exchange.requestMethod
    when {
      path.size == 3 && path[0] == "v2" -> api(exchange, method, path[1], path[2], query, body)
      path.size == 3 && path[0] == "store" && method == "PUT" -> store(exchange, URLDecoder.decode(path[2], "UTF-8"), query, body)
      else -> reply(exchange, 404, "")
    }
  }

  private fun api(exchange: HttpExchange, method: String, bucket: String, action: String, query: Map<String, String>, body: ByteArray) {
    when ("$method $action") {
      "PUT sign-put-object" -> signed(exchange, bucket, query.getValue("key"), "")
      "PUT sign-upload-part" -> signed(
        exchange, bucket, query.getValue("key"),
        "?uploadId=${encode(query.getValue("uploadId"))}&partNumber=${query.getValue("partNumber").toInt()}"
      )
      "PUT complete-multipart" -> {
        val request = gson.fromJson(String(body), Map::class.java)
        val key = request["key"] as String
        val uploadId = request["uploadId"] as String
        val expected = (request["expectedPartsCount"] as Number).toInt()
        val stored = parts.getOrPut(uploadId) { ConcurrentHashMap() }
        if (partToDrop != 0) {
          stored.remove(partToDrop)
          partToDrop = 0
        }
        val missing = (1..expected).filter { !stored.containsKey(it) }
        if (missing.isEmpty()) {
          // Parts of any size are joined here; S3 refuses to complete a multipart upload when a
          // part other than the last is under 5 MiB.
          objects[key] = (1..expected).map { stored.getValue(it) }.reduce { a, b -> a + b }
        }
        reply(exchange, 200, gson.toJson(mapOf("missingParts" to missing)))
      }
      "POST debug-upload-error" -> {
        debugBodies += String(body)
        reply(exchange, 200, "{}")
      }
      else -> reply(exchange, 404, "")
    }
  }

  private fun signed(exchange: HttpExchange, bucket: String, key: String, part: String) {
    // The URL carries no signature and store() takes any PUT to it, whereas S3 refuses a presigned
    // URL whose signature does not match.
    reply(exchange, 200, gson.toJson(mapOf("uploadUrl" to "$url/store/${encode(bucket)}/${encode(key)}$part")))
  }

  private fun store(exchange: HttpExchange, key: String, query: Map<String, String>, body: ByteArray) {
    putCount.incrementAndGet()
    val md5 = Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body))
    when {
      refusals.getAndUpdate { if (it > 0) it - 1 else 0 } > 0 -> reply(exchange, 500, "")
      exchange.requestHeaders.getFirst("content-md5") != md5 -> reply(exchange, 400, "BadDigest")
      "uploadId" in query -> {
        parts.getOrPut(query.getValue("uploadId")) { ConcurrentHashMap() }[query.getValue("partNumber").toInt()] = body
        // Answers without the ETag header that S3 returns for each stored part or object.
        reply(exchange, 200, "")
      }
      else -> {
        objects[key] = body
        reply(exchange, 200, "")
      }
    }
  }

  private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

  private fun reply(exchange: HttpExchange, status: Int, text: String) {
    val bytes = text.toByteArray()
    exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
  }
}
