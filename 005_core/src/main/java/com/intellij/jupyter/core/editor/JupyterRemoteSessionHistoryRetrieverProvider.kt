/*
 * Lets plugins supply a history retriever for a remote notebook session; the companion asks each
 * registered extension whether it supports the editor and takes the retriever from the first that
 * does.
 */
package com.intellij.jupyter.core.editor

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.extensions.ExtensionPointName

/**
 * Implement this interface if you need to get history of remote session
 */
interface JupyterRemoteSessionHistoryRetrieverProvider {

  companion object {
    private const val ID = "com.intellij.jupyter.core.editor.jupyterRemoteSessionHistoryRetrieverProvider"
    private val EP_NAME = ExtensionPointName.create<JupyterRemoteSessionHistoryRetrieverProvider>(ID)

    /**
     * Extensions are tried in list order and the first match wins; returns null when none supports
     * the editor.
     */
    fun getRetriever(session: JupyterNotebookSession, editor: EditorImpl) =
      EP_NAME.extensionList.find { it.isSupported(editor) }?.getRetriever(session, editor)
  }

  fun isSupported(editor: EditorImpl): Boolean

  /**
   * The companion calls this only after isSupported returned true for the same editor.
   */
  fun getRetriever(session: JupyterNotebookSession, editor: EditorImpl): JupyterRemoteSessionHistoryRetriever
}
