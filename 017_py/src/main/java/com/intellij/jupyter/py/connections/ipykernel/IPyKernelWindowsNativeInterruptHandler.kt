/*
 * Interrupts an IPython kernel on Windows by gracefully terminating its native OS process instead
 * of sending a protocol message. isApplicable lets the handler run only when three checks pass:
 * the session's kernel client is an IPyKernelClient, the current OS is Windows, and the notebook's
 * module has a Python SDK that does not run through WSL. interrupt then takes the raw process
 * handle from that client and terminates it off the caller's thread.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.jupyter.connections.action.JupyterKernelInterruptHandler
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.execution.process.OSProcessUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.module.ModuleUtil
import com.intellij.util.system.OS
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.statistics.getExecutionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Interrupts an IPyKernel running on Windows by gracefully terminating its native OS process.
 * Not applicable to WSL interpreters.
 */
class IPyKernelWindowsNativeInterruptHandler : JupyterKernelInterruptHandler {

    override fun isApplicable(session: JupyterNotebookSession): Boolean {
        val isIpyKernel = session.kernelClient is IPyKernelClient
        val isWindows = OS.CURRENT == OS.Windows
        if (isWindows && isIpyKernel) {
            val module = ModuleUtil.findModuleForFile(session.virtualFile.file, session.project)
            // A notebook whose module has no Python SDK is reported as not applicable, so another
            // handler can be chosen.
            val sdk = PythonSdkUtil.findPythonSdk(module) ?: return false
            // WSL interpreters are excluded because their kernel process does not run natively on
            // Windows.
            return !sdk.getExecutionType().isWsl
        }
        return false
    }

    override suspend fun interrupt(session: JupyterNotebookSession) {
        val ipyKernelServerClient = session.kernelClient as? IPyKernelClient
        val process = ipyKernelServerClient?.rawProcess

        if (process == null) {
            // A missing handle is logged as an error, and the interrupt then returns normally
            // without throwing.
            logger<IPyKernelWindowsNativeInterruptHandler>().error("Cannot interrupt session ${session.sessionId}: No OS process handle is available")
        } else {
            // Termination calls into the OS, so it runs on the IO dispatcher rather than on the
            // suspending caller's context.
            withContext(Dispatchers.IO) {
                OSProcessUtil.terminateProcessGracefully(process)
            }
        }
    }
}
