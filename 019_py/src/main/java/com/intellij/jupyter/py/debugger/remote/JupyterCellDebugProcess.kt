/*
 * Sets out what a debug process for one Jupyter cell must provide. It joins an XDebugProcess with
 * Python frame access, and adds the cell's PSI, its interval pointer, source text and known
 * threads. It also needs a callback for when a thread suspends.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.JupyterCellSourcePosition
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyThreadInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

abstract class JupyterCellDebugProcess(
  session: XDebugSession,
) : XDebugProcess(session), PyFrameAccessor {
  abstract val cell: JupyterPsiCell

  abstract val cellPointer: NotebookIntervalPointer

  abstract val cellCode: String

  abstract val threads: Collection<PyThreadInfo>

  /**
   * This position and the cell's virtual file are nullable, so callers must handle a cell that has
   * neither.
   */
  abstract val cellPosition: JupyterCellSourcePosition?

  abstract val cellVirtualFile: VirtualFile?

  abstract fun threadSuspended(
    threadInfo: PyThreadInfo,
    updateSourcePosition: Boolean,
  )
}
