/*
 * Presents one Python thread reported by a remote Jupyter debugger as an execution stack. Both the
 * top frame and the frame list are built from frame infos the thread info already holds, each
 * wrapped in JupyterRemotePyStackFrame together with a source position, and nothing is requested
 * from the debugger here. The position goes through a converter chosen from the adapter's server
 * config: managed servers use JupyterPositionConverter, configured servers use
 * JupyterRemotePositionConverter, and no config yields no position.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.py.debugger.JupyterEditorSourcePosition
import com.intellij.jupyter.py.debugger.JupyterPositionConverter
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo

class JupyterRemoteExecutionStack(
    private val frameAccessor: PyFrameAccessor,
    private val threadInfo: PyThreadInfo,
    private val debuggerAdapter: JupyterRemoteDebuggerAdapter
) : XExecutionStack(threadInfo.name) {
    override fun getTopFrame(): XStackFrame? {
        // A null or empty frame list, or a missing project, means the stack has no top frame.
        val topFrameInfo = threadInfo.frames?.firstOrNull() ?: return null
        val project = frameAccessor.project ?: return null

        return JupyterRemotePyStackFrame(
            project,
            frameAccessor,
            topFrameInfo,
            getSourcePosition(topFrameInfo)
        )
    }

    /**
     * Every frame from firstFrameIndex on is added in one call, and true marks the list as
     * complete.
     */
    override fun computeStackFrames(firstFrameIndex: Int, container: XStackFrameContainer) {
        val project = frameAccessor.project ?: return
        val frames: MutableList<XStackFrame> = ArrayList()

        // drop skips already shown frames: with 5 frames and firstFrameIndex 2, frames 2 to 4 are
        // added, and an index past the end adds none.
        threadInfo.frames?.drop(firstFrameIndex)?.forEach { frameInfo ->
            frames.add(
                JupyterRemotePyStackFrame(
                    project,
                    frameAccessor,
                    frameInfo,
                    getSourcePosition(frameInfo)
                )
            )
        }

        container.addStackFrames(frames, true)
    }

    private fun getSourcePosition(frameInfo: PyStackFrameInfo): JupyterEditorSourcePosition? {
        val positionConverter = positionConverter ?: return null
        val position = positionConverter.convertFromPython(frameInfo.position, frameInfo.name)
        return position?.let { JupyterEditorSourcePosition(it) }
    }

    /**
     * Evaluated on every access, so each frame gets a freshly built converter matching the current
     * server config.
     */
    private val positionConverter: PyLocalPositionConverter?
        get() = when (debuggerAdapter.serverConfigs) {
            is JupyterManagedServerConfig -> frameAccessor.project?.let { JupyterPositionConverter(it) }
            is JupyterConfiguredServerConfig -> JupyterRemotePositionConverter()
            // Without a server config, frames are still created but carry a null source position.
            null -> null
        }
}
