/*
 * Builds a read-only JSON editor field for a JupyterJsonDataKey output, styled after the host
 * notebook editor. match decides whether an existing field can be kept, and it only answers SAME
 * or NONE, so a changed output is rebuilt through createComponent rather than updated in place.
 * The created component carries an execution-count gutter painter and a collapsed-text supplier
 * read from the field's first fold region.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider

internal class JupyterJsonOutputComponentFactory : NotebookOutputComponentFactory<EditorTextField, JupyterJsonDataKey> {
  override val componentClass: Class<EditorTextField> = EditorTextField::class.java
  override val outputDataKeyClass: Class<JupyterJsonDataKey> = JupyterJsonDataKey::class.java

  override fun match(component: EditorTextField, outputDataKey: JupyterJsonDataKey): Match {
    val isSame = component.text == outputDataKey.json
    // Equal text is not enough: if the key reports that the shown execution count needs updating,
    // NONE forces a rebuild.
    return if (isSame && !outputDataKey.shouldUpdate(component.executionCountHolder)) Match.SAME else Match.NONE
  }

  /**
   * match yields only SAME or NONE, so no in-place update path is used here, and this throws
   * IllegalStateException if reached.
   */
  override fun updateComponent(editor: EditorImpl, component: EditorTextField, outputDataKey: JupyterJsonDataKey): Unit =
    error("Should never be called")

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterJsonDataKey): CreatedComponent<EditorTextField> {
    // Falls back to plain text when no language with the ID JSON is registered, so the output
    // still shows, just without JSON highlighting.
    val language = Language.findLanguageByID("JSON") ?: PlainTextLanguage.INSTANCE
    val project = editor.project ?: error("Editor should have a project")
    val editorField = EditorTextFieldProvider.getInstance().getEditorField(
      language, project, listOf(EditorCustomization {
        // A bound delegate keeps the field's colors tied to the notebook editor's scheme, and the
        // font size and background are copied so the output matches its cell.
        it.colorsScheme = editor.createBoundColorSchemeDelegate(editor.colorsScheme)
        it.fontSize = editor.fontSize
        it.backgroundColor = editor.backgroundColor
        it.settings.apply {
          isLineNumbersShown = false
          isLineMarkerAreaShown = false
          isFoldingOutlineShown = true
          isRightMarginShown = true
          isAdditionalPageAtBottom = false
          isShowIntentionBulb = false
        }
      }))
    editorField.apply {
      text = outputDataKey.json
      isFontInheritedFromLAF = false
      autoscrolls = false
      // Output is view-only, and the field is disposed together with the notebook editor.
      document.setReadOnly(true)
      setDisposedWith(editor.disposable)
    }
    editorField.component.isFocusable = true


    val gutterPainter = outputDataKey.createExecutionCountHolder()

    return CreatedComponent(editorField,
                            WidthStretching.STRETCH_AND_SQUEEZE,
                            focusable = true,
                            needSelectionBorder = true,
                            {
                              // the placeholder of the first fold region, if any
                              editorField.getEditor(true)
                                ?.foldingModel
                                ?.allFoldRegions
                                ?.minByOrNull { it.startOffset }
                                ?.placeholderText
                              ?: JupyterBundle.message("notebook.collapsed.json.output.text")
                            },
                            gutterPainter = gutterPainter)
  }
}
