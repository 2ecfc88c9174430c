/*
 * Runs suspend tasks taken from one unbounded channel on a resizable pool of worker coroutines on
 * the IO dispatcher. add counts each task and sends it. Each worker loops over the channel, flags
 * itself busy while a task runs and counts each completion, and onIdle polls that count every 100
 * ms. updateConcurrency sets a new target, and restartWorkers then starts workers or marks some to
 * stop, idle ones first. The worker map, the stop set, the target and the cancel flag are read and
 * written under lock. clear closes the channel and cancels the workers.
 */
package expo.modules.dalteza

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TaskQueue(concurrency: Int = 1) {
    /**
     * Unlimited capacity means send in add never suspends, and trySend from a stopping worker
     * succeeds while the channel is open.
     */
    private val taskChannel = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    /**
     * Keyed by a random UUID per worker; each entry's isActive flag separates busy workers from
     * waiting ones, and scale-down uses it to pick which to mark.
     */
    private val workers = mutableMapOf<String, WorkerInfo>()
    /**
     * A worker only sees its mark after it receives its next task, so an idle marked worker stays
     * alive until a task arrives.
     */
    private val workersToStop = mutableSetOf<String>() // Workers marqués pour arrêt
    private var targetConcurrency = concurrency
    private val lock = Any()
    private val completedTasks = AtomicInteger(0)
    private val addedTasks = AtomicInteger(0)
    private var isCancelled = false

    init {
        restartWorkers()
    }


    /**
     * Runs under lock; updateConcurrency calls it while already holding lock, which works because
     * JVM monitors are reentrant. Marked workers still count in workers.size until they exit.
     */
    private fun restartWorkers() {
        synchronized(lock) {
            // Nettoyer les workers terminés de la Map
            val iterator = workers.iterator()
            while (iterator.hasNext()) {
                val (workerId, workerInfo) = iterator.next()
                if (!workerInfo.job.isActive) {
                    iterator.remove()
                    println("🧹 Cleaned up terminated worker $workerId")
                }
            }

            val currentWorkers = workers.size
            // Example: target 4 with 2 live workers gives diff 2, so two workers are started;
            // target 1 with 3 live workers gives diff -2, so two are marked.
            val diff = targetConcurrency - currentWorkers

            when {
                // Augmentation: créer de nouveaux workers
                diff > 0 -> {
                    println("➕ Adding $diff worker(s)")
                    repeat(diff) {
                        val workerId = UUID.randomUUID().toString()
                        val job = startWorker(workerId)
                        workers[workerId] = WorkerInfo(job, workerId, false)
                        println("   Worker $workerId created")
                    }
                }

                // Réduction: PRIORISER les workers INACTIFS
                diff < 0 -> {
                    val toRemove = -diff
                    println("➖ Marking $toRemove worker(s) for graceful stop")

                    var markedCount = 0

                    // Étape 1: Marquer d'abord les workers INACTIFS (attendent une tâche)
                    val inactiveWorkers = workers.filter { !it.value.isActive }
                    inactiveWorkers.keys.take(toRemove).forEach { workerId ->
                        workersToStop.add(workerId)
                        markedCount++
                        println("   Worker $workerId marked (inactive)")
                    }

                    // Étape 2: Si besoin de plus, marquer les workers ACTIFS
                    if (markedCount < toRemove) {
                        val activeWorkers = workers.filter { it.value.isActive }.keys.toList()

                        activeWorkers.take(toRemove - markedCount).forEach { workerId ->
                            workersToStop.add(workerId)
                            markedCount++
                            println("   Worker $workerId marked (active - will stop after current task)")
                        }
                    }

                    println("📌 Total marked: $markedCount worker(s)")
                }
            }
        }
    }


    private fun startWorker(workerId: String): Job {
        return CoroutineScope(Dispatchers.IO).launch {
            try {
                println("🔄 TaskQueue start worker - Channel empty: ${taskChannel.isEmpty}")

                // The loop ends when the channel is closed and drained, or through one of the
                // breaks.
                for (task in taskChannel) {
                    // Vérifier si ce worker a été marqué pour arrêt
                    val shouldStop = synchronized(lock) {
                        workersToStop.contains(workerId) || isCancelled
                    }

                    // This check happens after a task was already received, so that task has to be
                    // handed back rather than dropped.
                    if (shouldStop) {
                        println("🛑 Worker $workerId stopping gracefully (marked for stop)")
                        // The task it took goes back for the workers that stay.
                        taskChannel.trySend(task)
                        synchronized(lock) {
                            workersToStop.remove(workerId)
                            workers.remove(workerId)
                        }
                        break
                    }

                    // Coroutine cancellation, for example from clear, is checked here before the
                    // task starts.
                    if (!isActive) break

                    // Marquer comme actif
                    synchronized(lock) {
                        workers[workerId]?.isActive = true
                    }

                    // Exécuter la tâche
                    task()

                    // Counted only after task() returns; if the task throws, this is skipped and
                    // the worker ends through finally.
                    completedTasks.incrementAndGet()

                    println("✅ Worker $workerId completed task")

                    // Marquer comme inactif
                    synchronized(lock) {
                        workers[workerId]?.isActive = false

                    }
                }
            } finally {
                // Nettoyer
                synchronized(lock) {
                    // Runs on every exit path, including cancellation and a throwing task, so the
                    // entry is dropped however the worker ends.
                    workers.remove(workerId)
                    workersToStop.remove(workerId)
                }
            }
        }
    }


    fun updateConcurrency(newConcurrency: Int) {
        // Zero or a negative value throws IllegalArgumentException before any state changes;
        // passing the current target does nothing.
        require(newConcurrency > 0) { "Concurrency must be positive" }

        synchronized(lock) {
            if (newConcurrency != targetConcurrency) {
                targetConcurrency = newConcurrency
                restartWorkers() // Appel direct, pas de CoroutineScope
            }
        }
    }

    suspend fun add(task: suspend () -> Unit) {
        addedTasks.incrementAndGet()
        // Counted before sending, so onIdle's target already includes the task by the time a
        // worker can finish it.
        taskChannel.send(task)
    }

    val concurrency: Int get() = synchronized(lock) { targetConcurrency }

    /**
     * Polls instead of waiting on a signal. It returns once completions reach the larger of
     * expectedTasks and the number of tasks ever added, or at once after clear. Example: expected
     * 5, added 7 and completed 6 keeps it waiting.
     */
    suspend fun onIdle(expectedTasks: Int) {
        while (true) {
            val completed = synchronized(lock) {
                if (isCancelled) {
                    println("⏹️ TaskQueue idle check cancelled")
                    return
                }
                // A retry is added by the run that failed, before that run counts as completed,
                // so waiting for every added task also waits for the retries.
                completedTasks.get() >= maxOf(expectedTasks, addedTasks.get())
            }

            if (completed) {
                println("✅ All $expectedTasks tasks completed")
                return
            }

            println("📊 Completed: ${completedTasks.get()}/$expectedTasks")

            // Petit délai avant la prochaine vérification
            delay(100)
        }
    }

    /**
     * After this, send in add throws ClosedSendChannelException, and onIdle returns on its next
     * check.
     */
    fun clear() {
        synchronized(lock) {
            isCancelled = true
            taskChannel.close()
            workers.values.forEach { it.job.cancel() }
            workers.clear()
        }
    }
}
