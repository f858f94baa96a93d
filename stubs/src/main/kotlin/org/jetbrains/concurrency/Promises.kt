// Stand-in for the host's promise helpers: resolved promises, futures as promises, awaiting in coroutines.
@file:JvmName("Promises")
package org.jetbrains.concurrency

import kotlinx.coroutines.future.await as awaitFuture
import java.util.concurrent.CompletableFuture

fun <T> resolvedPromise(value: T): Promise<T> = AsyncPromise(CompletableFuture.completedFuture(value))
fun <T> CompletableFuture<T>.asPromise(): Promise<T> = AsyncPromise(this)
suspend fun <T> Promise<T>.await(): T = asFuture().awaitFuture()
