/*
 * Test-only callback given the backend whose save has finished.
 */
package com.intellij.jupyter.core.core.impl.file

import org.jetbrains.annotations.TestOnly

@TestOnly
fun interface NotebookVirtualFileSaveListener {
  fun saveFinished(notebookVirtualFile: BackedNotebookVirtualFile)
}
