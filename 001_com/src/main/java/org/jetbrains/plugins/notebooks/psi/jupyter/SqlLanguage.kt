package org.jetbrains.plugins.notebooks.psi.jupyter

import com.intellij.lang.Language

/**
 * The language of SQL cells, or null where no SQL language is registered.
 */
val sqlLanguageOrNull: Language?
  get() = Language.findLanguageByID("SQL")
