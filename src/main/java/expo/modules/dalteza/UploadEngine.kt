/*
 * Uploads a list of files to a bucket through signed URLs, sending each file whole or as numbered
 * parts of a multipart upload. startUpload turns the files into tasks and puts each one on a
 * TaskQueue. A task signs a URL, streams its byte range from the content resolver and reports
 * progress. A success raises a shared retry budget and records the part, and the last part of a
 * file triggers completeMultipart; an error lowers the budget and re-enqueues the task after a
 * backoff. Events are kept as JSON strings and posted in blocks to a debug endpoint on failure or
 * termination.
 */
package expo.modules.dalteza

import android.net.Uri
import com.google.gson.Gson
import expo.modules.kotlin.AppContext
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every task of a run shares these fields. startUpload resets the cancel flag and the completed
 * count, and cleanup empties the maps and the event list when the run ends.
 */
class UploadEngine(
    private val context: AppContext,
    val transferId: String
) {
    /**
     * Sum of all task sizes, set in startUpload. It is the denominator of the progress percentage.
     */
    var totalSize: Long = 0
        private set
    private var totalFiles = 0
    /**
     * Written under lock. Queued tasks read it only before they start, so a task already running
     * is stopped by cancelAllRequests, not by this flag.
     */
    private var isCancelled = false

    private val taskQueue = TaskQueue(2)
    private val apiClient = ApiClient()
    private var speedManager: SpeedManager? = null
    /**
     * Part numbers of each multipart file that have uploaded. Reaching the file's partCount
     * triggers completion, and parts the server reports missing are removed again.
     */
    private val completedTasksByFileId = ConcurrentHashMap<String, MutableSet<Int>>()
    /**
     * File ids whose completeMultipart call is in progress, guarded by lock.
     */
    private val completing = mutableSetOf<String>()
    /**
     * Bytes sent per part, keyed by the file uri followed by the part start. A retry writes the
     * same key, so its bytes replace the earlier attempt's instead of adding to them.
     */
    private val progressChunks = ConcurrentHashMap<String, Long>()
    /**
     * Starts at 100 and is shared by all tasks. Each success adds one, up to maxBudget, and each
     * error removes one. At zero the whole upload is terminated.
     */
    private var retryBudget = 100
    private val maxBudget = 100
    private val completedFiles = AtomicInteger(0)
    /**
     * Guards isCancelled, the per-file part sets and completing.
     */
    private val lock = Any()

    private val uploadEvents = mutableListOf<String>()
    private val gson = Gson()
    /**
     * SimpleDateFormat is not thread-safe, so each use below synchronizes on it. The literal Z is
     * correct because the zone is set to UTC.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }


    /**
     * Returns true only when completedFiles equals the number of files given. A cancel, a thrown
     * error or too few completed files returns false. The finally block always empties the shared
     * state.
     */
    suspend fun startUpload(
        files: List<FileRecord>,
        multiparts: Map<String, PartRecord>,
        bucketId: String,
        bucketPath: String,
        publicSignerUrl: String
    ): Boolean {
        println("Enter startUpload")
        synchronized(lock) { isCancelled = false }
        completedFiles.set(0)
        totalFiles = files.size
        val tasks = prepareAllTasks(files, multiparts)
        logEvent("\uD83D\uDC4D Finished preparing ${tasks.size} tasks")
        // The key is "fileId:partNumber", with part 0 for a whole-file task. It is used to find
        // and re-enqueue the parts the server reports missing.
        val taskIndex = tasks.associateBy { "${it.file.id}:${it.partNumber}" }
        val fileKeysById = prepareFileKeys(files, bucketPath)
        println("Finish preparation")
        // Example: a 10-byte whole file and a multipart file of 3+3+2 bytes give a totalSize of
        // 18.
        totalSize = tasks.sumOf { it.size }
        ProgressLiveData.updateProgress(transferId, 0f, 0, totalSize)
        val manager = SpeedManager(taskQueue, uploadEvents)
        manager.start()
        speedManager = manager
        println("SpeedManager launched")
        try {
            println("Start enqueuing task")
            for (task in tasks) {
                // A cancel during enqueuing stops the loop here, and the thrown exception lands in
                // the catch below, which terminates the upload.
                if (isCancelled) throw CancellationException()
                taskQueue.add {
                    // Checked again when the task runs, since cancel may come after the task was
                    // queued.
                    if (!isCancelled) {
                        processTask(task, bucketId, multiparts, publicSignerUrl, fileKeysById, taskIndex)
                    }
                }
            }
            println("idling...")
            taskQueue.onIdle(tasks.size)
            val result = if (!isCancelled) {
                // Files are counted, not tasks. A whole file counts when its task succeeds, and a
                // multipart file counts when completeMultipart reports no missing parts.
                val success = completedFiles.get() == totalFiles
                ProgressLiveData.updateProgress(transferId, if (success) 100f else 0f, if (success) totalSize else 0, totalSize)
                if (success) {
                    logEvent("\uD83C\uDF89 Upload $transferId succeeded !")
                } else {
                    logEvent("\u274C Upload $transferId failed without error")
                    try {
                        sendDebugEventsInChunks(bucketId, publicSignerUrl)
                    } catch (e: Exception) {
                        println("Debug upload failed: ${e.message}")
                    }
                }
                success
            } else {
                logEvent("\u23F9\uFE0F Upload $transferId cancelled (isCancelled)")
                terminateUpload(bucketId, publicSignerUrl)
                false
            }
            return result
        } catch (e: CancellationException) {
            logEvent("\u23F9\uFE0F Upload $transferId cancelled (catch)")
            terminateUpload(bucketId, publicSignerUrl)
            return false
        } catch (e: Exception) {
            logEvent("\u274C Upload $transferId failed: ${e.message}")
            terminateUpload(bucketId, publicSignerUrl)
            return false
        } finally {
            // Launched in a separate Main scope so the delayed clearing of progress does not hold
            // up the return.
            CoroutineScope(Dispatchers.Main).launch {
                clearProgressAfterDelay()
            }
            cleanup()
        }
    }

    /**
     * The check and the set happen together under lock, so only the first call tears down. Running
     * tasks whose requests are cancelled fail into handleTaskError, and their re-enqueued copies
     * skip work because the flag is set.
     */
    fun cancel() {
        synchronized(lock) {
            if (isCancelled) return
            isCancelled = true
        }
        apiClient.cancelAllRequests()
        taskQueue.clear()
        speedManager?.stop()
    }

    /**
     * Makes one attempt at one task: sign a PUT for a whole file or a part URL for a part, upload
     * the range, then record success. Any exception, including a completeMultipart failure after
     * its own retries, goes to handleTaskError, which re-enqueues this same task.
     */
    private suspend fun processTask(task: Task, bucketId: String, multiparts: Map<String, PartRecord>, publicSignerUrl: String, fileKeysById: Map<String, String>, taskIndex: Map<String, Task>) {
        println("\uD83C\uDFC1 ProcessTask started")
        if (task.isMultipart) {
            logEvent("\uD83C\uDFC1 ProcessTask started for ${task.file.id}:${task.partNumber}")
        } else {
            logEvent("\uD83C\uDFC1 ProcessTask started for ${task.file.id}")
        }
        try {
            val fileKey = fileKeysById[task.file.id] ?: throw Exception("File key not found")
            val uploadUrl: String
            if (!task.isMultipart) {
                val result = apiClient.signPutObjectInApi(bucketId, fileKey, publicSignerUrl)
                uploadUrl = result["uploadUrl"] as String
            } else {
                val result = apiClient.signPartInApi(bucketId, fileKey, task.uploadId, task.partNumber, publicSignerUrl)
                uploadUrl = result["uploadUrl"] as String
            }
            uploadChunk(task, uploadUrl)
            handleTaskSuccess(task, bucketId, publicSignerUrl, multiparts, fileKeysById, taskIndex)
        } catch (e: Exception) {
            handleTaskError(task, e, bucketId, publicSignerUrl, multiparts, fileKeysById, taskIndex)
        }
    }

    /**
     * A missing React context, a null stream and FileNotFoundException all become an ENOENT
     * IORejectionException. The caller closes the stream.
     */
    fun getInputStream(filepath: String): InputStream {
        val uri = getFileUri(filepath)
        try {
            val stream = context.reactContext?.contentResolver?.openInputStream(uri)
            return stream ?: throw IORejectionException("ENOENT", "ENOENT: could not open an input stream for '$filepath'")
        } catch (e: FileNotFoundException) {
            throw IORejectionException("ENOENT", "ENOENT: ${e.message}, open '$filepath'")
        }
    }

    private fun getFileUri(filePath: String): Uri {
        var uri = Uri.parse(filePath)
        if (uri.scheme == null) {
            if (File(filePath).isDirectory) {
                throw IORejectionException("EISDIR", "EISDIR: illegal operation on a directory, read '$filePath'");
            }
            // A path with no scheme is an absolute file path, read as a file uri. Directories are
            // rejected first with EISDIR.
            uri = Uri.fromFile(File(filePath))
        }
        return uri
    }


    /**
     * Opens the file at its start, moves it to partStart and passes it to uploadToS3 with
     * task.size as the length. Each progress callback stores this part's bytes, then posts the
     * global percent and byte total on the Main dispatcher.
     */
    private suspend fun uploadChunk(task: Task, uploadUrl: String) {
        getInputStream(task.file.uri).use { stream ->
            // skip may skip fewer bytes than asked, so it is repeated until the part's start.
            var skipped = 0L
            while (skipped < task.partStart) {
                val count = stream.skip(task.partStart - skipped)
                // When skip returns 0, one byte is read instead. A read of -1 means the file ended
                // before partStart, and the loop stops.
                skipped += if (count > 0) count else if (stream.read() >= 0) 1 else break
            }
            val success = apiClient.uploadToS3(stream, task.size, uploadUrl) { progress ->
                progressChunks[task.file.uri + task.partStart] = progress
                val progresspercent = calculateGlobalProgress()
                speedManager?.addSpeedSample(progress)
                val rawBytes = progressChunks.values.sum()
                CoroutineScope(Dispatchers.Main).launch {
                    ProgressLiveData.updateProgress(
                        transferId,
                        progresspercent,
                        rawBytes,
                        totalSize
                    )
                }
            }
            // Turned into an exception so that processTask sends it to handleTaskError like any
            // other failure.
            if (!success) throw Exception("Chunk upload failed")
        }
    }

    /**
     * The budget is raised first, so it counts even when a multipart completion later throws.
     * Whole files count as complete here; a part only joins its file's set.
     */
    private suspend fun handleTaskSuccess(task: Task, bucketId: String, publicSignerUrl: String, multiparts: Map<String, PartRecord>, fileKeysById: Map<String, String>, taskIndex: Map<String, Task>) {
        retryBudget=minOf(maxBudget, retryBudget+1)
        if (task.isMultipart) {
            logChunkEvent(true, "\u2705 ProcessTask finished for ${task.file.id}:${task.partNumber}")
        } else {
            logChunkEvent(true, "\u2705 ProcessTask finished for ${task.file.id}")
        }
        if (task.isMultipart) {
            handleMultipartCompletion(task, multiparts, bucketId, publicSignerUrl, fileKeysById, taskIndex)
        } else {
            completedFiles.incrementAndGet()
            speedManager?.addFileCompletion()
        }
    }

    /**
     * Runs after every successful part. Only the call that makes the set reach partCount, while no
     * completion is running, gets past the lock. After the third failed attempt, with waits of 1 s
     * and then 2 s, the exception reaches handleTaskError. Its re-run of this part arrives here
     * with a full set and tries completion again.
     */
    private suspend fun handleMultipartCompletion(task: Task, multiparts: Map<String, PartRecord>, bucketId: String, publicSignerUrl: String, fileKeysById: Map<String, String>, taskIndex: Map<String, Task>) {
        val fileId = task.file.id
        // With no PartRecord the count is 0, so a non-empty set never matches it.
        val partCount = multiparts[fileId]?.partCount ?: 0
        // Two parts of one file finishing close together could both see a full set, or lose one
        // another's add. Recording the part and taking this guard under the lock lets only one of
        // them call completeMultipart.
        synchronized(lock) {
            val set = completedTasksByFileId.getOrPut(fileId) { mutableSetOf() }
            set.add(task.partNumber)
            if (fileId in completing) return
            if (set.size != partCount) return
            completing.add(fileId)
        }
        try {
            for (attempt in 1..3) {
                try {
                    val fileKey = fileKeysById[fileId] ?: throw Exception("File key not found")
                    val completeResult = apiClient.completeMultipart(bucketId, fileKey, task.uploadId, partCount, publicSignerUrl)
                    val missing = (completeResult["missingParts"] as? List<*>) ?: emptyList<Any?>()
                    if (missing.isEmpty()) {
                        logChunkEvent(true,"\u2705 Multipart completed for $fileId")
                        completedFiles.incrementAndGet()
                        speedManager?.addFileCompletion()
                        return
                    } else {
                        // Re-enqueue the parts the server reports as missing
                        missing.forEach { reported ->
                            // Gson reads JSON numbers as Double: 2.0 becomes part 2.
                            val partNo = (reported as Number).toInt()
                            // Removing the part lets its re-upload bring the set back to partCount
                            // and start a new completion call.
                            completedTasksByFileId[fileId]?.remove(partNo)
                            val retryTask = taskIndex["$fileId:$partNo"]
                            logEvent("\uD83D\uDD01 Retrying task $fileId:$partNo")
                            retryTask?.let {
                                taskQueue.add { 
                                    if (!isCancelled) processTask(it, bucketId, multiparts, publicSignerUrl, fileKeysById, taskIndex) 
                                }
                            }
                        }
                        // The re-uploaded parts complete the file once they succeed; asking again
                        // now would re-enqueue them and count the file complete twice.
                        return
                    }
                } catch (e: Exception) {
                    logChunkEvent(false,"\u274C Complete multipart retry $attempt failed for file $fileId: ${e.message}")
                    if (attempt == 3) throw e
                    delay(1000L * attempt)
                }
            }
        } finally {
            // Released on every exit, including the early returns, so a later part success can
            // trigger completion again.
            synchronized(lock) { completing.remove(fileId) }
        }
    }

    private suspend fun handleTaskError(task: Task, error: Exception, bucketId: String, publicSignerUrl: String, multiparts: Map<String, PartRecord>, fileKeysById: Map<String, String>, taskIndex: Map<String, Task>) {
        retryBudget=max(0,retryBudget-1)
        // Successes add back one each, so termination needs 100 more failures than successes,
        // counted over all files.
        if (retryBudget == 0) {
            logEvent("\u274C Global retry budget exhausted. Last error: ${error.message}")
            terminateUpload(bucketId, publicSignerUrl)
            return
        }
        // Exponential backoff capped at 30s, plus up to 1s of jitter
        val cap = 30_000L
        val factor = 1.5
        // toLong applies to the power before the multiply, so the wait grows in whole seconds. A
        // budget of 99 gives 1.5 → 1 → 1000 ms, 97 gives 3.375 → 3 → 3000 ms and 92 gives 25.6 →
        // 25 → 25000 ms. From 91 down the cap of 30000 ms applies. A random 0–999 ms is then
        // added.
        val delayMs = min((1000 * factor.pow(maxBudget - retryBudget).toLong()), cap) + Random().nextInt(1000)
        logChunkEvent(false,"\u274C Error uploading part: ${error.message}. Waiting ${delayMs}ms")
        delay(delayMs)
        taskQueue.add { 
            if (!isCancelled) {
                processTask(task, bucketId, multiparts, publicSignerUrl, fileKeysById, taskIndex) 
            }
        }
    }

    /**
     * Example: 9 of 18 bytes sent gives 50. A totalSize of 0 gives 0.
     */
    private fun calculateGlobalProgress(): Float {
        val totalUploaded = progressChunks.values.sum()
        return if (totalSize > 0) (totalUploaded.toFloat() / totalSize) * 100 else 0f
    }

    /**
     * A file with a PartRecord gets partCount tasks numbered from 1. Each starts at index ×
     * partSize and ends partSize later or at the file end. Example: size 10, partSize 4 and
     * partCount 3 give parts at 0, 4 and 8 with sizes 4, 4 and 2. Other files get one task for the
     * whole file.
     */
    private fun prepareAllTasks(files: List<FileRecord>, multiparts: Map<String, PartRecord>): List<Task> {
        val tasks = mutableListOf<Task>()
        for (file in files) {
            val part = multiparts[file.id]
            if (part != null) {
                for (i in 0 until part.partCount) {
                    val partStart = i.toLong() * part.partSize
                    val partEnd = minOf(partStart + part.partSize, file.size)
                    tasks.add(Task(file, true, i+1, part.uploadId, partEnd - partStart, partStart))
                }
            } else {
                // Part number 0 and an empty uploadId mark a whole-file task, whose taskIndex key
                // is "id:0".
                tasks.add(Task(file, false, 0, "", file.size, 0))
            }
        }
        return tasks
    }

    /**
     * Keys take the form bucketPath/fileId/name, so two files with the same name stay apart by id.
     */
    private fun prepareFileKeys(files: List<FileRecord>, bucketPath: String): Map<String, String> {
        val keys = mutableMapOf<String, String>()
        for (file in files) {
            val normalized = normalizeFilename(file.name)
            keys[file.id] = "$bucketPath/${file.id}/$normalized"
        }
        return keys
    }

    /**
     * Decomposes to NFD and removes the combining marks U+0300–U+036F, so "Crème" becomes "Creme".
     * Characters that do not decompose stay as they are.
     */
    private fun normalizeFilename(filename: String): String {
        val str = Normalizer.normalize(filename, Normalizer.Form.NFD)
        val pattern = Regex("[\u0300-\u036f]")
        return pattern.replace(str, "")
    }

    /**
     * Called by startUpload on a cancel or an error, and by handleTaskError when the budget runs
     * out. The queue, speed sampling and requests stop before the debug events are sent.
     */
    suspend fun terminateUpload(bucketId: String, publicSignerUrl: String) {
        taskQueue.clear()
        speedManager?.stop()
        apiClient.cancelAllRequests()
        try {
            // The debug events must be sent before cleanup, which clears them. When the retry
            // budget runs out this runs in a worker that clear() has just cancelled, so the
            // sending must not be cancellable.
            withContext(NonCancellable) { sendDebugEventsInChunks(bucketId, publicSignerUrl) }
        } catch (e: Exception) {
            println("Debug upload failed: ${e.message}")
        }
        cleanup()
    }

    /**
     * Each block is posted with its index, the block total and its event count. A block that fails
     * is logged, and the remaining blocks are still sent.
     */
    private suspend fun sendDebugEventsInChunks(bucketId: String, publicSignerUrl: String) {
        // Events are sent in blocks of at most 75000 characters, except one event that alone is
        // larger.
        // Copied under the lock, as tasks may still be logging.
        val blocks = splitEventsIntoBlocks(synchronized(uploadEvents) { uploadEvents.toList() }, maxCharsPerBlock = 75000)
        println("\uD83D\uDCE4 Envoi de ${blocks.size} blocs d'events debug (${uploadEvents.size} events total)")
        blocks.forEachIndexed { blockIndex, eventsBlock ->
            try {
                val debugData = mapOf(
                    "type" to "MOBILE_EVENTS",
                    "transferId" to transferId,
                    "total" to blocks.size,
                    "count" to eventsBlock.size,
                    "index" to blockIndex,
                    "events" to eventsBlock
                )
                println("\uD83D\uDCE4 Envoi bloc ${blockIndex + 1}/${blocks.size} (${eventsBlock.size} events)")
                apiClient.debugUploadErrorInApi(bucketId, debugData, publicSignerUrl)
                println("\u2705 Bloc ${blockIndex + 1}/${blocks.size} envoy\u00E9 avec succ\u00E8s")
                // The 100 ms pause falls only between blocks, not after the last one.
                if (blockIndex < blocks.size - 1) {
                    delay(100)
                }
            } catch (e: Exception) {
                println("\u26A0\uFE0F \u00C9chec envoi bloc ${blockIndex + 1}/${blocks.size}: ${e.message}")
            }
        }
        println("\u2705 Tous les blocs d'events debug envoy\u00E9s (${blocks.size} blocs)")
    }

    /**
     * Builds a timestamped OTHER event as one JSON string, prints it and keeps it for the debug
     * upload.
     */
    private fun logEvent(msg: String) {
        val event = mutableMapOf<String, Any>(
            "t" to synchronized(dateFormat) { dateFormat.format(Date()) },
            "type" to "OTHER",
            "msg" to msg
        )
        val eventJson = gson.toJson(event)
        println(eventJson)
        synchronized(uploadEvents) {
            uploadEvents.add(eventJson)
        }
    }

    /**
     * Works like logEvent, but the event has type CHUNK and a success flag.
     */
    private fun logChunkEvent(success: Boolean, msg: String) {
        val event = mutableMapOf<String, Any>(
            "t" to synchronized(dateFormat) { dateFormat.format(Date()) },
            "type" to "CHUNK",
            "success" to success,
            "msg" to msg
        )
        val eventJson = gson.toJson(event)
        println(eventJson)
        synchronized(uploadEvents) {
            uploadEvents.add(eventJson)
        }
    }

    /**
     * Groups events in order, counting each as its length plus one separator. A new block starts
     * when the next event would pass the limit and the current block is not empty. Example: with a
     * limit of 10 and three 4-character events the counts are 5, then 10, which fits, then 15,
     * which does not, giving blocks of 2 and 1 events. Empty input gives no blocks.
     */
    private fun splitEventsIntoBlocks(events: List<String>, maxCharsPerBlock: Int): List<List<String>> {
        if (events.isEmpty()) return emptyList()
        val blocks = mutableListOf<List<String>>()
        var currentBlock = mutableListOf<String>()
        var currentChars = 0
        for (event in events) {
            val eventSize = event.length + 1
            if (currentChars + eventSize > maxCharsPerBlock && currentBlock.isNotEmpty()) {
                blocks.add(currentBlock.toList())
                currentBlock = mutableListOf()
                currentChars = 0
            }
            currentBlock.add(event)
            currentChars += eventSize
        }
        if (currentBlock.isNotEmpty()) {
            blocks.add(currentBlock.toList())
        }
        println("\uD83D\uDCE6 Events divis\u00E9s en ${blocks.size} blocs (limite: $maxCharsPerBlock caract\u00E8res)")
        // The printed size counts only the separators between events, so it is one less than the
        // counter used above.
        blocks.forEachIndexed { index, block ->
            val blockSize = block.sumOf { it.length } + block.size - 1
            println("  Bloc ${index + 1}: ${block.size} events, $blockSize caract\u00E8res")
        }
        return blocks
    }

    /**
     * totalSize and retryBudget keep their values; the next startUpload resets only the cancel
     * flag and the completed count.
     */
    private fun cleanup() {
        speedManager?.stop()
        uploadEvents.clear()
        completedTasksByFileId.clear()
        completing.clear()
        progressChunks.clear()
    }
}
