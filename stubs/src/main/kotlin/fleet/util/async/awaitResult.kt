// Stand-in for the host's await that gives the outcome as a Result instead of throwing.
package fleet.util.async

import kotlinx.coroutines.Deferred

suspend fun <T> Deferred<T>.awaitResult(): Result<T> = runCatching { await() }
