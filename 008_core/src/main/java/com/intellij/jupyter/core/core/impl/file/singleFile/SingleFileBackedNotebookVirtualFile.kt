/*
 * Wraps a Jupyter-typed VirtualFile as a notebook-backed file whose parsed notebook lives in
 * JupyterFileModelCache under that file. The wrapper holds only the file reference. create either
 * stores the new notebook in the cache or overwrites the cached notebook's JSON in place, and
 * flush does nothing.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.vfs.VirtualFile

@JvmInline
value class SingleFileBackedNotebookVirtualFile private constructor(
  override val file: VirtualFile,
) : BackedNotebookVirtualFile {
  override var notebookOrNull: JupyterNotebook?
    get() = JupyterFileModelCache.getForFile(file)
    set(value) {
      JupyterFileModelCache.putCacheForFile(file, value)
    }

  override fun flush() {
  }

  override val originFile: VirtualFile
    get() = file

  companion object {
    fun create(virtualFile: VirtualFile, newNotebook: JupyterNotebook): SingleFileBackedNotebookVirtualFile {
      val backedNotebookVirtualFile = SingleFileBackedNotebookVirtualFile(virtualFile)
      val alreadyExistsNote = backedNotebookVirtualFile.notebookOrNull
      when (alreadyExistsNote) {
        null -> backedNotebookVirtualFile.notebookOrNull = newNotebook
        else -> {
          // The cached notebook object is kept and only its JSON contents are replaced, so
          // anything holding that instance sees the new contents.
          alreadyExistsNote.json.removeAll()
          alreadyExistsNote.json.setAll(newNotebook.json)
        }
      }
      return backedNotebookVirtualFile
    }

    fun isBacked(file: VirtualFile?): Boolean {
      // Only the file type is checked, and a null file gives false.
      return file?.fileType is JupyterFileType
    }
  }
}
