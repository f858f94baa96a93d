/*
 * Connects the Python history retriever to notebook editors. A caller first checks isSupported for
 * an editor, then asks getRetriever for a retriever bound to that editor.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetriever
import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetrieverProvider
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.editor.impl.EditorImpl

class PythonRemoteSessionHistoryRetrieverProvider : JupyterRemoteSessionHistoryRetrieverProvider {
  override fun isSupported(editor: EditorImpl): Boolean {
    // An editor with no notebook file behind it is never supported.
    val notebookFile = editor.getNotebookFileOrNull() ?: return false
    return notebookFile.isPyNotebook
  }

  override fun getRetriever(session: JupyterNotebookSession, editor: EditorImpl): JupyterRemoteSessionHistoryRetriever {
    // The session argument is not used; the retriever depends only on the editor.
    return PythonRemoteSessionHistoryRetriever(editor)
  }
}
