// Stand-in for the host's plain-text language.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language

class PlainTextLanguage private constructor() : Language("TEXT", "text/plain") {
  override val displayName: String get() = "Plain text"

  companion object {
    @JvmField val INSTANCE = PlainTextLanguage()
  }
}
