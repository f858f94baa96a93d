package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.openapi.util.Key

/**
 * Keys of the single-file notebook mode, where the notebook document holds the .ipynb text itself.
 */
object JupyterSingleFileKeys {
  /**
   * Set on a notebook document while its file is reloaded from disk, so the notebook model changes
   * that the reload causes are not written back into the document.
   */
  val IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD: Key<Boolean> = Key.create("IGNORE_JUPYTER_MODEL_CHANGES_ON_RELOAD")
}
