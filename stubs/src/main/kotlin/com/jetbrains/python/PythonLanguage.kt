// Stand-in for the host Python plug-in's Python language.
package com.jetbrains.python

import com.intellij.lang.Language

open class PythonLanguage protected constructor() : Language("Python") {
  override val associatedFileType: com.intellij.openapi.fileTypes.LanguageFileType? get() = PythonFileType.INSTANCE

  companion object {
    @JvmField val INSTANCE: PythonLanguage = PythonLanguage()

    @JvmStatic fun getInstance(): PythonLanguage = INSTANCE
  }
}
