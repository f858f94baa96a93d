/*
 * Bridges the platform debugger and a remote kernel for one cell. Breakpoint changes reach the
 * adapter through registerBreakpoint and unregisterBreakpoint. Stops arrive through
 * threadSuspended and are kept in suspendedThread, and resume, step and evaluate read their thread
 * and frame ids from it. Frames and variables are loaded by id through the adapter.
 * sessionInitialized starts the run, and stop hands shutdown over to the adapter.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.jupyter.py.editor.getCellPositionForJupyterCell
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpointHandler
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.evaluation.XDebuggerEditorsProvider
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.ArrayChunk
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import com.jetbrains.python.debugger.PyReferrersLoader
import com.jetbrains.python.debugger.PyThreadInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell
import java.util.concurrent.CompletableFuture

/**
 * Debug process of one cell run on a remote kernel: the kernel's debug adapter (DAP over Jupyter
 * debug messages) is driven through [JupyterRemoteDebuggerAdapter]; this class turns the
 * debugger's actions into adapter requests and the adapter's stops into suspend contexts.
 */
class JupyterRemoteDebugProcess(
  session: XDebugSession,
  sessionFuture: CompletableFuture<JupyterNotebookSession>,
  override val cell: JupyterPsiCell,
  override val cellPointer: NotebookIntervalPointer,
  private val debugConsole: ConsoleView?,
) : JupyterCellDebugProcess(session) {
  /**
   * Built with this process, which the adapter's callbacks read as debugProcess in order to stop
   * the session.
   */
  internal val adapter = JupyterRemoteDebuggerAdapter(this, sessionFuture)

  /**
   * Holds a single handler, for line breakpoints only.
   */
  private val breakpointHandlers = arrayOf<XBreakpointHandler<*>>(JupyterRemotePyLineBreakpointHandler(this))

  /**
   * The latest stopped thread, and null before the first stop. It is volatile, so a value set on
   * one thread is visible to the action handlers that read it.
   */
  @Volatile private var suspendedThread: PyThreadInfo? = null

  /**
   * Read once, at construction, inside a read action; later edits to the cell are not reflected
   * here.
   */
  override val cellCode: String = runReadAction { cell.source.text }

  override val cellVirtualFile: VirtualFile? = runReadAction { cell.containingFile?.virtualFile }

  /**
   * Null when the cell has no file or its interval pointer no longer resolves; in that case
   * breakpoint lines are counted from 0.
   */
  override val cellPosition: JupyterCellSourcePosition? =
    cellVirtualFile?.let { file -> cellPointer.get()?.let { getCellPositionForJupyterCell(file, it) } }

  override val threads: Collection<PyThreadInfo>
    get() = adapter.getThreads()

  override fun getEditorsProvider(): XDebuggerEditorsProvider = PyDebuggerEditorsProvider()

  override fun getBreakpointHandlers(): Array<XBreakpointHandler<*>> = breakpointHandlers

  override fun createConsole(): ExecutionConsole? = debugConsole

  override fun sessionInitialized() {
    adapter.initialRun()
  }

  /**
   * Breakpoints are keyed by their line within the cell, which is the line the kernel sees in the
   * dumped cell.
   */
  fun registerBreakpoint(breakpoint: XLineBreakpoint<*>) {
    adapter.registeredBreakpoints[lineInCell(breakpoint)] = breakpoint
    adapter.synchronizeBreakpoints()
  }

  fun unregisterBreakpoint(breakpoint: XLineBreakpoint<*>) {
    adapter.registeredBreakpoints.remove(lineInCell(breakpoint))
    adapter.synchronizeBreakpoints()
  }

  private fun lineInCell(breakpoint: XLineBreakpoint<*>): Int =
    breakpoint.line - (cellPosition?.start?.line ?: 0)

  override fun threadSuspended(threadInfo: PyThreadInfo, updateSourcePosition: Boolean) {
    suspendedThread = threadInfo
    session.positionReached(JupyterRemoteDebugContext(this, threadInfo, adapter))
  }

  /**
   * Null both before any stop and when the thread id is not numeric; in either case resume and
   * step over do nothing.
   */
  private fun threadId(): Int? = suspendedThread?.id?.toIntOrNull()

  override fun resume(context: XSuspendContext?) {
    threadId()?.let { adapter.resume(it) }
  }

  override fun startStepOver(context: XSuspendContext?) {
    threadId()?.let { adapter.stepOver(it) }
  }

  override fun startStepInto(context: XSuspendContext?) {
    val thread = suspendedThread ?: return
    // Steps into the stopped thread's top frame; does nothing when there is no stopped thread or
    // the top frame's id is not numeric.
    val frameId = thread.frames?.firstOrNull()?.id?.toIntOrNull() ?: return
    adapter.stepInto(thread.id.toInt(), frameId)
  }

  override fun stop() {
    adapter.handleStop()
  }

  override fun getProject(): Project = session.project

  override fun evaluate(expression: String, execute: Boolean, doTrunc: Boolean): PyDebugValue {
    // Uses the frame selected in the debugger first, then the stopped thread's top frame, and
    // falls back to frame id 0.
    val frameId = (session.currentStackFrame as? JupyterRemotePyStackFrame)?.frameId?.toIntOrNull()
                  ?: suspendedThread?.frames?.firstOrNull()?.id?.toIntOrNull() ?: 0
    return adapter.evaluate(expression, frameId)
  }

  override fun loadFrame(frame: XStackFrame?): XValueChildrenList? {
    // Frames not created by this remote debugger have no usable id and load nothing.
    val frameId = (frame as? JupyterRemotePyStackFrame)?.frameId?.toIntOrNull() ?: return null
    return adapter.loadFrame(frameId)
  }

  override fun loadVariable(`var`: PyDebugValue): XValueChildrenList? = adapter.loadVariable(`var`)

  override fun changeVariable(variable: PyDebugValue, expression: String) {
    // Only remote values are passed to the adapter; any other value is ignored silently.
    if (variable is JupyterRemotePyDebugValue) adapter.setVariable(variable, expression)
  }

  /**
   * Referrers and source navigation by name or type are not offered in remote cell debugging, so
   * these return null.
   */
  override fun getReferrersLoader(): PyReferrersLoader? = null

  override fun getArrayItems(`var`: PyDebugValue, rowOffset: Int, colOffset: Int, rows: Int, cols: Int, format: String): ArrayChunk =
    throw UnsupportedOperationException("Array views are not available in remote cell debugging")

  override fun getSourcePositionForName(name: String?, parentType: String?): XSourcePosition? = null

  override fun getSourcePositionForType(type: String?): XSourcePosition? = null
}
