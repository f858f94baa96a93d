/*
 * Refreshes the debugger's breakpoint display when a notebook editor opens, and attaches a
 * document listener for the notebook. onEditorCreated redraws the breakpoints of the notebook's
 * origin document once. It then registers a listener on the editor's document with the editor as
 * its parent disposable, so the listener is removed when that editor is disposed.
 */
package com.intellij.jupyter.py.debugger

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.editor.JupyterEditorCustomizer
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl

internal class DebugJupyterEditorCustomizer : JupyterEditorCustomizer {
  override fun onEditorCreated(project: Project, textEditor: TextEditor, virtualFile: BackedNotebookVirtualFile) {
    initDebuggerListener(project, textEditor, virtualFile)
  }

  private fun initDebuggerListener(project: Project, editor: TextEditor, notebookSourceFile: BackedNotebookVirtualFile) {
    updateBreakpointsUI(project, notebookSourceFile)

    val document = editor.editor.document
    document.addDocumentListener(DebugJupyterEditorCustomizerInitDebuggerListenerClosure(project, notebookSourceFile), editor)
  }

  // Redraws the Jupyter line breakpoints that belong to the origin document of the notebook.
  private fun updateBreakpointsUI(project: Project, notebookSourceFile: BackedNotebookVirtualFile) {
    val breakpointManager = XDebuggerManager.getInstance(project).breakpointManager as XBreakpointManagerImpl
    val lineBreakpointManager = breakpointManager.lineBreakpointManager
    // Nothing is redrawn when no document can be obtained for the origin file.
    val document = FileDocumentManagerImpl.getInstance().getDocument(notebookSourceFile.originFile) ?: return
    val breakpoints = lineBreakpointManager.getDocumentBreakpoints(document)
    // Only breakpoints whose type id is jupyter-line are touched, and each one drops its current
    // highlighter before updateUI is called.
    breakpoints.filter { it.type.id == "jupyter-line" }.forEach { it.apply { highlighter?.dispose();updateUI() }
    }
  }
}
