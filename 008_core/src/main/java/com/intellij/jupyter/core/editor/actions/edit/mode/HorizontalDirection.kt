/*
 * Horizontal direction; LEFT maps to a cell's content start, RIGHT to its end.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

enum class HorizontalDirection {
  LEFT,
  RIGHT,
}
