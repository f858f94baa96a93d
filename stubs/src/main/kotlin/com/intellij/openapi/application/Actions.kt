// Stand-in for the host's threading helpers.
package com.intellij.openapi.application

import java.awt.EventQueue

/**
 * The modality state is ignored here, unlike the platform, which waits until that state allows the
 * runnable.
 */
fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  if (EventQueue.isDispatchThread()) runnable() else EventQueue.invokeLater(runnable)
}

fun <T> runReadAction(runnable: () -> T): T = ApplicationManager.getApplication().runReadAction(runnable)
fun <T> runWriteAction(runnable: () -> T): T = ApplicationManager.getApplication().runWriteAction(runnable)
/** The stand-in host records no undo, so this is a plain write action. */
fun <T> runUndoTransparentWriteAction(runnable: () -> T): T = runWriteAction(runnable)
fun <T> invokeAndWaitIfNeeded(modalityState: ModalityState? = null, runnable: () -> T): T {
  if (EventQueue.isDispatchThread()) return runnable()
  var result: Result<T>? = null
  EventQueue.invokeAndWait { result = runCatching(runnable) }
  return result!!.getOrThrow()
}
fun invokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) = EventQueue.invokeLater(runnable)
