// Stand-in for the host's file type of a language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

abstract class LanguageFileType protected constructor(val language: Language, private val secondary: Boolean = false) : FileType {
  override val displayName: String get() = language.displayName
  open val isSecondary: Boolean get() = secondary
}
