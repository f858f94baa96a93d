package com.intellij.jupyter.py.debugger

import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl
import kotlin.ranges.IntRange

object JupyterAutoBreakpointHelper {

  /**
   * Checks if the specified Jupyter cell has a breakpoint, and adds one if necessary.
   *
   * @param cellPointer The pointer to the Jupyter cell.
   * @param project The project where the cell belongs.
   * @param virtualFile The virtual file corresponding to the cell.
   */
  internal fun addBreakpointToCellIfNeeded(cellPointer: NotebookIntervalPointer, project: Project, virtualFile: VirtualFile) {
    // Returns without change when the cell pointer no longer resolves to a cell.
    val cellLines = cellPointer.get()?.lines ?: return
    val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager as XBreakpointManagerImpl
    // At most one breakpoint is added, and only when the cell has none of this type.
    if (!isBreakpointInCell(breakpointManager, cellLines, virtualFile)) {
      addBreakpointToCell(breakpointManager, project, virtualFile, cellLines)
    }
  }

  /**
   * Checks if there is a breakpoint within the specified range of cell lines.
   *
   * @param manager The breakpoint manager.
   * @param cellLines The range of lines in the cell to check for breakpoints.
   * @param virtualFile The virtual file corresponding to the cell.
   * @return True if there is a breakpoint within the range, otherwise false.
   */
  private fun isBreakpointInCell(manager: XBreakpointManagerImpl, cellLines: IntRange, virtualFile: VirtualFile): Boolean =
    manager.getBreakpoints(JupyterLineBreakpointType::class.java).any {
      // Only Jupyter line breakpoints in this same file count; a breakpoint without a source
      // position is skipped.
      val position = it?.sourcePosition
      // The line range is inclusive: for lines 3..7, a breakpoint on line 7 counts as inside the
      // cell.
      position != null && position.file == virtualFile && position.line in cellLines
    }

  /**
   * Adds a new breakpoint to the first valid line within the specified cell range.
   *
   * @param manager The breakpoint manager.
   * @param project The project where the breakpoint will be added.
   * @param virtualFile The virtual file corresponding to the cell.
   * @param cellLines The range of lines in the cell where a breakpoint can be added.
   */
  private fun addBreakpointToCell(manager: XBreakpointManagerImpl, project: Project, virtualFile: VirtualFile, cellLines: IntRange) {
    // Throws if the Jupyter line breakpoint type is not registered.
    val breakpointType = XDebuggerUtil.getInstance().findBreakpointType(JupyterLineBreakpointType::class.java)!!
    val firstValidLine = getFirstValidLineForBreakpoint(project, virtualFile, breakpointType, cellLines)
    // When no line in the cell accepts a breakpoint, nothing is added.
    if (firstValidLine != null)
      manager.addLineBreakpoint(breakpointType, virtualFile.url, firstValidLine, null)
  }

  /**
   * Finds the first valid line within the specified range where a breakpoint can be added.
   *
   * @param project The project where the breakpoint will be added.
   * @param virtualFile The virtual file corresponding to the cell.
   * @param jupyterLineBreakpointType The breakpoint type.
   * @param cellLines The range of lines in the cell where a breakpoint can be added.
   * @return The first valid line for adding a breakpoint, or null if no valid line is found.
   */
  private fun getFirstValidLineForBreakpoint(
    project: Project,
    virtualFile: VirtualFile,
    jupyterLineBreakpointType: JupyterLineBreakpointType,
    cellLines: IntRange,
  ): Int? = cellLines.firstOrNull { jupyterLineBreakpointType.canPutAt(virtualFile, it, project) }
}
