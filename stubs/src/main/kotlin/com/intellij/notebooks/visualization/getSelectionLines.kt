// Stand-in for the host's helper giving the document lines a caret's selection covers.
package com.intellij.notebooks.visualization

import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Document

fun getSelectionLines(document: Document, caret: Caret): IntRange =
  document.getLineNumber(caret.selectionStart)..document.getLineNumber(caret.selectionEnd)
