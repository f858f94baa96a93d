/*
 * Gives the direction for vertical caret moves: UP targets a cell's start, DOWN its end.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

enum class VerticalDirection { UP, DOWN }
