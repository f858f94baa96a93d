// Stand-in for the host's console hyperlink result item that shows an inlay (a button) in the console instead of a link.
package com.intellij.execution.impl

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer

interface InlayProvider {
  fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer
}
