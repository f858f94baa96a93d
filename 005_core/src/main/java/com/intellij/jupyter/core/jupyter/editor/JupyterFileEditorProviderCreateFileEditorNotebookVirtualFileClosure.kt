package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the notebook behind the opened file off the EDT; the loaded file lives as long as the
 * disposable, which the provider hands to the editor.
 */
internal class JupyterFileEditorProviderCreateFileEditorNotebookVirtualFileClosure(
  private val file: VirtualFile,
  private val disposable: Disposable,
) : suspend (CoroutineScope) -> BackedNotebookVirtualFile? {
  /**
   * The result of load is returned as is, null included.
   */
  override suspend fun invoke(scope: CoroutineScope): BackedNotebookVirtualFile? = NotebookFileLoader(file, disposable).load()
}
