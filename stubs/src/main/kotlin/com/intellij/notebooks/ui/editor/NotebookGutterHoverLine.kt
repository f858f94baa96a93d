// Stand-in for the host's record of the gutter line the mouse hovers in a notebook editor.
package com.intellij.notebooks.ui.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

private val NOTEBOOK_GUTTER_HOVER_LINE = Key.create<Int>("NOTEBOOK_GUTTER_HOVER_LINE")

fun Editor.getNotebookGutterHoverLine(): Int? = getUserData(NOTEBOOK_GUTTER_HOVER_LINE)

fun Editor.setNotebookGutterHoverLine(line: Int?) = putUserData(NOTEBOOK_GUTTER_HOVER_LINE, line)
