/*
 * Prepares a newly opened notebook editor for debugging. onEditorCreated does three things in
 * order. It redraws the Jupyter line breakpoints of the notebook's origin document, then asks
 * JupyterInlineService to update the editor, then registers a document listener that is disposed
 * with the editor. While the notebook is under a debugger, that listener has
 * JupyterDebugCellIdManager recompute cell positions after every edit.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorCustomizer
import com.intellij.jupyter.py.variables.inline.JupyterInlineService
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl

class DebugJupyterEditorCustomizer : JupyterEditorCustomizer {
  override fun onEditorCreated(project: Project, textEditor: TextEditor, virtualFile: BackedNotebookVirtualFile) {
    initDebuggerListener(project, textEditor, virtualFile)
  }

  private fun initDebuggerListener(project: Project, editor: TextEditor, notebookSourceFile: BackedNotebookVirtualFile) {
    updateBreakpointsUI(project, notebookSourceFile)

    JupyterInlineService.getInstance(project).updateEditor(notebookSourceFile)
    // The editor is the listener's parent disposable, so the listener is removed when the editor
    // is disposed.
    editor.editor.document.addDocumentListener(object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        // Edits made outside a debug session are ignored; during a session, positions are
        // refreshed on every change so that debug cells follow moved code.
        if (JupyterDebugger.isUnderDebugger(project, notebookSourceFile)) {
          JupyterDebugCellIdManager.getInstance(project).updatePositions(project, notebookSourceFile)
        }
      }
    }, editor)
  }

  /**
   * Refreshes the UI of Jupyter line breakpoints in the origin document.
   */
  private fun updateBreakpointsUI(project: Project, notebookSourceFile: BackedNotebookVirtualFile) {
    // The cast to XBreakpointManagerImpl gives access to the line breakpoint manager, which looks
    // up breakpoints per document.
    val breakpointManager = XDebuggerManager.getInstance(project).getBreakpointManager() as XBreakpointManagerImpl
    val lineBreakpointManager = breakpointManager.getLineBreakpointManager()
    // If the origin file has no document, there are no breakpoints to refresh.
    val parentDocument = FileDocumentManagerImpl.getInstance().getDocument(notebookSourceFile.originFile) ?: return
    val originalBreakpoints = lineBreakpointManager.getDocumentBreakpoints(parentDocument)
    originalBreakpoints.forEach { breakpoint ->
      if (breakpoint.getType().getId() != "jupyter-line") return@forEach
      // The old highlighter is disposed before updateUI, so the breakpoint is redrawn from its
      // current state rather than kept with the old marker.
      breakpoint.getHighlighter()?.dispose()
      breakpoint.updateUI()
    }
  }
}
