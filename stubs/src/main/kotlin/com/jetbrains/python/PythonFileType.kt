// Stand-in for the host Python plug-in's file type of .py files.
package com.jetbrains.python

import com.intellij.openapi.fileTypes.LanguageFileType
import javax.swing.Icon

class PythonFileType private constructor() : LanguageFileType(PythonLanguage.INSTANCE) {
  override val name: String get() = "Python"
  override val description: String get() = "Python"
  override val defaultExtension: String get() = "py"
  /**
   * Null here; the host's Python file type has an icon.
   */
  override val icon: Icon? get() = null

  companion object {
    @JvmField val INSTANCE: PythonFileType = PythonFileType()
  }
}
