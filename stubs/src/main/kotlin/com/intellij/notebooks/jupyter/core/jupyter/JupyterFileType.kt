// Stand-in for the host's Jupyter notebook file type (.ipynb).
package com.intellij.notebooks.jupyter.core.jupyter

import com.intellij.openapi.fileTypes.FileType
import javax.swing.Icon

object JupyterFileType : com.intellij.openapi.fileTypes.LanguageFileType(JupyterLanguage) {
  override val name: String = "Jupyter"
  override val description: String = "Jupyter notebook"
  override val defaultExtension: String = "ipynb"
  override val icon: Icon? = null
}
