// Stand-in for the host's plain text file type.
package com.intellij.openapi.fileTypes

import javax.swing.Icon

class PlainTextFileType private constructor() : LanguageFileType(PlainTextLanguage.INSTANCE) {
  override val name: String get() = "PLAIN_TEXT"
  override val description: String get() = "Plain text"
  override val defaultExtension: String get() = "txt"
  /**
   * No icon here, while the host shows a text icon.
   */
  override val icon: Icon? get() = null

  companion object {
    @JvmField
    val INSTANCE: PlainTextFileType = PlainTextFileType()
  }
}
