/*
 * Talks to a signer service over HTTP and uploads byte chunks to presigned URLs. The signing calls
 * build a URL under base/v2/bucketId/endpoint, send an empty JSON body by PUT and turn the JSON
 * reply into a map through executeRequest. uploadToS3 reads exactly `size` bytes from a stream
 * into memory, adds a base64 MD5 header and sends the bytes through ProgressRequestBody, which
 * reports how many bytes have been written so far. Every call goes through one shared
 * OkHttpClient, so cancelAllRequests cancels queued and running calls from any of these methods.
 */
package expo.modules.dalteza

import com.google.gson.Gson
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

class ApiClient {
    private val gson = Gson()

    /**
     * One client serves both signer and upload calls, so the 30-second connect, read and write
     * timeouts apply to each of them.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * uploadId and partNumber become extra query parameters, so partNumber 3 adds
     * "&uploadId=…&partNumber=3" after the key. checkSuccess stays false, so a non-2xx reply is
     * still parsed and returned as a map.
     */
    suspend fun signPartInApi(
        bucketId: String,
        key: String,
        uploadId: String,
        partNumber: Int,
        publicSignerUrl: String
    ) = withContext(Dispatchers.IO) {
        val url = buildSignUrl(
            publicSignerUrl, "sign-upload-part", bucketId, key,
            mapOf("uploadId" to uploadId, "partNumber" to partNumber.toString())
        )

        val request = Request.Builder()
            .url(url)
            .put(createEmptyJsonBody())
            .addHeader("Content-Type", "application/json")
            .build()

        executeRequest(request)
    }

    suspend fun signPutObjectInApi(bucketId: String, key: String, publicSignerUrl: String) =
        withContext(Dispatchers.IO) {
            val url = buildSignUrl(publicSignerUrl, "sign-put-object", bucketId, key)

            val request = Request.Builder()
                .url(url)
                .put(createEmptyJsonBody())
                .addHeader("Content-Type", "application/json")
                .build()

            executeRequest(request)
        }

    suspend fun completeMultipart(
        bucketId: String,
        key: String,
        uploadId: String,
        expectedPartsCount: Int,
        publicSignerUrl: String
    ) = withContext(Dispatchers.IO) {
        // Here the key goes in the JSON body rather than the query string, and expectedPartsCount
        // is sent as a JSON number.
        val url = "$publicSignerUrl/v2/$bucketId/complete-multipart"

        val requestData = mapOf(
            "key" to key,
            "uploadId" to uploadId,
            "expectedPartsCount" to expectedPartsCount
        )

        val json = gson.toJson(requestData)
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .put(body)
            .addHeader("Content-Type", "application/json")
            .build()

        executeRequest(request)
    }

    suspend fun debugUploadErrorInApi(
        bucketId: String,
        data: Map<String, Any>,
        publicSignerUrl: String
    ) = withContext(Dispatchers.IO) {
        val url = "$publicSignerUrl/v2/$bucketId/debug-upload-error"
        val json = gson.toJson(data)
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .build()

        // This is the only signer call that throws on a non-2xx status, and it puts the response
        // body text into the exception message.
        executeRequest(request, checkSuccess = true)
    }

    suspend fun uploadToS3(
        inputStream: InputStream,
        size: Long,
        uploadUrl: String,
        onProgress: (Long) -> Unit
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // The whole chunk is held in memory, and size must fit in an Int because toInt keeps
            // only the low 32 bits.
            val chunkData = ByteArray(size.toInt())
            // A single read may return fewer bytes than requested, so keep reading until full or end of stream
            var bytesRead = 0
            while (bytesRead < chunkData.size) {
                val count = inputStream.read(chunkData, bytesRead, chunkData.size - bytesRead)
                if (count < 0) break
                bytesRead += count
            }

            // If the stream ends early, bytesRead stays short and this throws. The catch below
            // then wraps the exception in a second IOException.
            if (bytesRead != size.toInt()) {
                throw IOException("Failed to read entire chunk. Expected: $size, Read: $bytesRead")
            }

            // The header value is the base64 text of the raw 16-byte digest, which is the form the
            // Content-MD5 header uses.
            val md5Hash = calculateMD5(chunkData)

            val requestBody = ProgressRequestBody(chunkData, onProgress)
            val request = Request.Builder()
                .url(uploadUrl)
                .put(requestBody)
                .addHeader("content-md5", md5Hash)
                .build()

            val response = okHttpClient.newCall(request).execute()
            // A non-2xx status gives false rather than an exception. Only read, network or other
            // thrown errors reach the catch.
            val success = response.isSuccessful
            response.close()

            return@withContext success

        } catch (e: Exception) {
            // Catching Exception also catches coroutine CancellationException, which is rethrown
            // here as an IOException.
            throw IOException("Upload failed: ${e.message}", e)
        }
    }

    private fun buildSignUrl(
        baseUrl: String,
        endpoint: String,
        bucketId: String,
        key: String,
        additionalParams: Map<String, String> = emptyMap()
    ): String {
        // Only the key and the extra parameters are URL-encoded, so a key "a b/c" becomes
        // "a+b%2Fc". The base URL, bucketId and endpoint are inserted as given.
        var url = "$baseUrl/v2/$bucketId/$endpoint?key=${java.net.URLEncoder.encode(key, "UTF-8")}"

        if (additionalParams.isNotEmpty()) {
            val params = additionalParams.entries.joinToString("&") { (k, v) ->
                "${java.net.URLEncoder.encode(k, "UTF-8")}=${
                    java.net.URLEncoder.encode(
                        v,
                        "UTF-8"
                    )
                }"
            }
            url += "&$params"
        }

        return url
    }

    private fun createEmptyJsonBody(): RequestBody {
        return "{}".toRequestBody("application/json; charset=utf-8".toMediaType())
    }

    private fun executeRequest(
        request: Request,
        checkSuccess: Boolean = false
    ): Map<String, Any> {
        // execute blocks the thread, which is why every public caller runs this on Dispatchers.IO.
        val response = okHttpClient.newCall(request).execute()

        try {
            if (checkSuccess && !response.isSuccessful) {
                throw IOException("HTTP ${response.code}: ${response.body?.string()}")
            }

            // A missing body becomes "{}", which gives an empty map. Gson reads untyped JSON
            // numbers as Double, so callers get values such as 3.0, not 3.
            val responseBody = response.body?.string() ?: "{}"
            @Suppress("UNCHECKED_CAST")
            return gson.fromJson(responseBody, Map::class.java) as Map<String, Any>
        } finally {
            // The response is closed on the success path and on the error path alike.
            response.close()
        }
    }

    private fun calculateMD5(data: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5")
        val hashBytes = digest.digest(data)
        return Base64.getEncoder().encodeToString(hashBytes)
    }

    fun cancelAllRequests() {
        okHttpClient.dispatcher.cancelAll()
    }

    private class ProgressRequestBody(
        private val data: ByteArray,
        private val onProgress: (Long) -> Unit
    ) : RequestBody() {
        override fun contentType() = "application/octet-stream".toMediaType()
        override fun contentLength() = data.size.toLong()

        /**
         * The data is written in 500,000-byte slices, and onProgress receives the running total
         * after each one. For 1,200,000 bytes it gets 500000, 1000000 and 1200000. An empty array
         * writes nothing and never calls onProgress.
         */
        override fun writeTo(sink: BufferedSink) {
            val chunkSize = 500000 // 500KB chunks for progress reporting
            var offset = 0L

            while (offset < data.size) {
                val currentChunkSize = minOf(chunkSize.toLong(), data.size - offset)
                sink.write(data, offset.toInt(), currentChunkSize.toInt())

                offset += currentChunkSize
                onProgress(offset)
            }
        }
    }
}

/**
 * A file entry that carries a uri, an id, a name and a byte size, with empty strings and 0 as
 * defaults.
 */
class FileRecord: Record {
    @Field
    var uri: String = ""

    @Field
    var id: String = ""

    @Field
    var name: String = ""

    @Field
    var size: Long = 0
}
