/*
 * A suspend closure that gives a kernel status check IDLE_STATUS_TIMEOUT milliseconds (750) to
 * finish. If idleSignal is still incomplete after that delay, it shows a busy notification for the
 * notebook's path and calls watch.handleBusy.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class JupyterRestoreRemoteSessionWatchHandleCreatedSessionClosure1x1(
    private val idleSignal: CompletableDeferred<Boolean>,
    private val notebookVirtualFile: BackedNotebookVirtualFile,
    private val watch: JupyterRestoreRemoteSessionWatch,
    private val session: JupyterNotebookSession
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        delay(JupyterRestoreRemoteSessionWatch.IDLE_STATUS_TIMEOUT)
        // Any completion counts here, true or false, because only isCompleted is checked.
        if (idleSignal.isCompleted) return

        // status check still not finished: notify and show the busy state
        JupyterNotification.showReconnectedKernelBusy(notebookVirtualFile.file.path)
        watch.handleBusy(session)
    }
}
