/*
 * Plugs the Python history retriever into the core retriever provider interface. isSupported
 * accepts an editor only when it has a notebook file that is a Python notebook, and getRetriever
 * builds a new retriever bound to the given session and editor on each call.
 */
package com.intellij.jupyter.py.variables

import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetriever
import com.intellij.jupyter.core.editor.JupyterRemoteSessionHistoryRetrieverProvider
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.editor.impl.EditorImpl

class PythonRemoteSessionHistoryRetrieverProvider : JupyterRemoteSessionHistoryRetrieverProvider {
    override fun isSupported(editor: EditorImpl): Boolean {
      return editor.notebookFileOrNull?.isPyNotebook ?: false
    }

    override fun getRetriever(session: JupyterNotebookSession, editor: EditorImpl): JupyterRemoteSessionHistoryRetriever {
      return PythonRemoteSessionHistoryRetriever(session, editor)
    }
}
