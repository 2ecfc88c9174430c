/*
 * Pairs a coroutine Job with an id and a mutable active flag.
 */
package expo.modules.dalteza

import kotlinx.coroutines.Job

data class WorkerInfo(
    val job: Job,
    val id: String,
    var isActive: Boolean = false
)
