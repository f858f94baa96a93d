/*
 * Abstract debug process tied to one Jupyter notebook cell: it extends the platform debug process
 * and also gives Python frame access, leaving subclasses to supply the cell, its text and
 * location, and its thread state.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.py.debugger.CellSourcePosition
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.jetbrains.python.debugger.PyFrameAccessor
import com.jetbrains.python.debugger.PyThreadInfo
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

internal abstract class JupyterCellDebugProcess(session: XDebugSession, ) : XDebugProcess(session), PyFrameAccessor {
  abstract val cell: JupyterPsiCell
  abstract val cellPointer: NotebookIntervalPointer
  abstract val cellCode: String
  /**
   * Nullable, so callers must handle a cell that has no source position.
   */
  abstract val cellPosition: CellSourcePosition?
  abstract val cellVirtualFile: VirtualFile?
  abstract fun threadSuspended(threadInfo: PyThreadInfo, updateSourcePosition: Boolean)
  abstract val threads: Collection<PyThreadInfo>
}
