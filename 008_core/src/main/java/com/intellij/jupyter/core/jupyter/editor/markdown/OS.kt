package com.intellij.jupyter.core.jupyter.editor.markdown

/**
 * Three operating-system families as enum constants.
 */
enum class OS {
  Linux, Windows, Mac
}
