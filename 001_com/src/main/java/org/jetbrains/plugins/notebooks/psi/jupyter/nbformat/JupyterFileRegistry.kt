package org.jetbrains.plugins.notebooks.psi.jupyter.nbformat

import com.intellij.openapi.util.registry.Registry

/**
 * Registry switches for how .ipynb files are kept: in single-file mode the editor's document is
 * the notebook's source form, converted to and from the JSON on load and save.
 */
object JupyterFileRegistry {
  /**
   * Defaults to on. fileSizeLimit defaults to 300 * 1024 * 1024 = 314,572,800 bytes.
   */
  val useSingleFile: Boolean
    get() = Registry.`is`("jupyter.notebook.single.file", true)

  /** The largest .ipynb, in bytes, that is loaded into an editor. */
  val fileSizeLimit: Int
    get() = Registry.intValue("jupyter.notebook.file.size.limit", 300 * 1024 * 1024)
}
