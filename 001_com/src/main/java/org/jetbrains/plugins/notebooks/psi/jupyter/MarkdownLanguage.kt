package org.jetbrains.plugins.notebooks.psi.jupyter

import com.intellij.lang.Language
import com.intellij.openapi.fileTypes.PlainTextLanguage

/**
 * The language of markdown cells: the registered Markdown language, or plain text where none is registered.
 */
val markdownLanguage: Language
  get() = Language.findLanguageByID("Markdown") ?: PlainTextLanguage.INSTANCE
