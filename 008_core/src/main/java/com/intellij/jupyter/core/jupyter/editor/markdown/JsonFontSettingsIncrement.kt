/*
 * Latex and markdown font increment records, filled by Jackson from per-OS JSON.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

class JsonFontSettingsIncrement {
  lateinit var latex: Record
  lateinit var markdown: Record
}
