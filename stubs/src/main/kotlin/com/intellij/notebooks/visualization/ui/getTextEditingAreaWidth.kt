// Stand-in for the host's width of an editor's text area, the part of the editor that shows text.
package com.intellij.notebooks.visualization.ui

import com.intellij.openapi.editor.Editor

fun getTextEditingAreaWidth(editor: Editor): Int = editor.contentComponent.visibleRect.width
