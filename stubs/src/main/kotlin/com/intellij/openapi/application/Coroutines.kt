// Stand-in for the host's modality coroutine context: the stand-in dispatchers ignore modality, so it adds nothing.
package com.intellij.openapi.application

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

@Suppress("UnusedReceiverParameter")
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

/** Runs [action] under read access. */
suspend fun <T> readAction(action: () -> T): T = runReadAction(action)

/** Runs [action] under write access on the UI thread. */
suspend fun <T> writeAction(action: () -> T): T = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.EDT) { runWriteAction(action) }
suspend fun <T> edtWriteAction(action: () -> T): T = writeAction(action)

/** Runs [action] under read access that may be raised to write access. */
fun <T> writeIntentReadAction(action: () -> T): T = runReadAction(action)
