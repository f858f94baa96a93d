/*
 * Shows JSON cell output in a read-only editor text field and decides when an existing field can
 * stay on screen. `createComponent` builds the field with `EditorTextFieldProvider`, styles it
 * after the host notebook editor and ties its lifetime to a new disposable. It also attaches the
 * key's execution count holder. `match` later reads that holder back from the component, so both
 * the JSON text and the execution count state decide whether the component is kept.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.outputs.NotebookOutputComponentFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.Disposer
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextField
import com.intellij.ui.EditorTextFieldProvider

internal class JupyterJsonOutputComponentFactory : NotebookOutputComponentFactory<EditorTextField, JupyterJsonDataKey> {
  override val componentClass: Class<EditorTextField> = EditorTextField::class.java

  override val outputDataKeyClass: Class<JupyterJsonDataKey> = JupyterJsonDataKey::class.java

  override fun match(
    component: EditorTextField,
    outputDataKey: JupyterJsonDataKey,
  ): NotebookOutputComponentFactory.Match {
    // Reuse needs two things: the field's current text must equal the key's JSON, and the key must
    // report no update for the holder stored on the component. If either fails, the answer is
    // NONE.
    return if (component.text == outputDataKey.json &&
               !outputDataKey.shouldUpdate(NotebookOutputComponentFactory.getExecutionCountHolder(component))) {
      NotebookOutputComponentFactory.Match.SAME
    }
    else {
      NotebookOutputComponentFactory.Match.NONE
    }
  }

  override fun updateComponent(editor: EditorImpl, component: EditorTextField, outputDataKey: JupyterJsonDataKey) {
    // Throws IllegalStateException if invoked, because this factory never updates a field in
    // place.
    error("Should never be called")
  }

  override fun createComponent(editor: EditorImpl, outputDataKey: JupyterJsonDataKey): NotebookOutputComponentFactory.CreatedComponent<EditorTextField> {
    // Falls back to plain text when no JSON language is available
    val language = Language.findLanguageByID("JSON") ?: PlainTextLanguage.INSTANCE
    // Without a project the field cannot be built, so a project-less editor throws here.
    val project = editor.project ?: error("Editor should have a project")
    val customizations = listOf(
      EditorCustomization {
        // A bound delegate of the host editor's scheme keeps the output's colours in line with the
        // notebook editor.
        it.setColorsScheme(editor.createBoundColorSchemeDelegate(editor.colorsScheme))
        it.setBackgroundColor(editor.backgroundColor)
        val settings = it.settings
        settings.isLineNumbersShown = false
        settings.isLineMarkerAreaShown = false
        settings.isFoldingOutlineShown = true
        settings.isRightMarginShown = true
        settings.isAdditionalPageAtBottom = false
        settings.isShowIntentionBulb = false
      }
    )
    val editorField = EditorTextFieldProvider.getInstance().getEditorField(language, project, customizations)
    editorField.text = outputDataKey.json
    editorField.setFontInheritedFromLAF(false)
    editorField.autoscrolls = false
    // The document is read-only, so the output can be focused but not edited.
    editorField.document.setReadOnly(true)
    editorField.component.isFocusable = true
    // This disposable goes into the `CreatedComponent` below, and disposing it disposes the field.
    val disposable = Disposer.newDisposable()
    editorField.setDisposedWith(disposable)

    editorField.getEditor(true)?.let {
      // The font size is copied explicitly because the LAF font was turned off above.
      it.fontSize = editor.fontSize
    }

    // `match` reads this same holder back through `getExecutionCountHolder`.
    val gutterPainter = outputDataKey.createExecutionCountHolder()

    return NotebookOutputComponentFactory.CreatedComponent(
      editorField,
      NotebookOutputComponentFactory.WidthStretching.STRETCH_AND_SQUEEZE,
      true,
      true,
      {
        // Placeholder of the topmost fold region is used as the collapsed text
        val firstFoldRegion = editorField.getEditor(true)?.getFoldingModel()?.allFoldRegions?.minByOrNull { it.startOffset }
        firstFoldRegion?.placeholderText ?: JupyterBundle.message("notebook.collapsed.json.output.text")
      },
      gutterPainter,
      disposable
    )
  }
}
