/*
 * Adds a Jupyter notebook page to the color scheme settings. The page offers only color entries,
 * ten of them, each mapping a localized label to a notebook appearance key. It supplies no text
 * attributes, tag map or icon, and its preview is a single space highlighted as plain text, so all
 * editing happens through the color list.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearance
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import javax.swing.Icon

@Suppress("TranslationMissing")
internal class JupyterNotebooksColorSettingsPage : ColorSettingsPage {

  override fun getDisplayName(): String = JupyterBundle.message("notebook.color.settings.title")

  override fun getIcon(): Icon? = null

  /**
   * PlainSyntaxHighlighter gives the preview no token colors of its own.
   */
  override fun getHighlighter(): SyntaxHighlighter = PlainSyntaxHighlighter()

  /**
   * A single space gives the preview panel something to render while leaving nothing to highlight.
   */
  override fun getDemoText(): String = " "

  /**
   * Null means the demo text uses no custom highlighting tags, which fits its lack of markup.
   */
  override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>? = null

  /**
   * Empty, so the page shows no text-attribute rows, and every entry comes from
   * getColorDescriptors.
   */
  override fun getAttributeDescriptors(): Array<AttributesDescriptor> = emptyArray()

  /**
   * Builds a new array on each call. The two gutter execution-count entries are foreground colors;
   * the other eight, from editor background to cell frames, are background colors. The keys come
   * from both DefaultNotebookEditorAppearance and NotebookEditorAppearance.
   */
  override fun getColorDescriptors(): Array<ColorDescriptor> {
    return arrayOf(
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.gutter.input.execution.count"),
        DefaultNotebookEditorAppearance.GUTTER_INPUT_EXECUTION_COUNT,
        ColorDescriptor.Kind.FOREGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.gutter.output.execution.count"),
        DefaultNotebookEditorAppearance.GUTTER_OUTPUT_EXECUTION_COUNT,
        ColorDescriptor.Kind.FOREGROUND
      ),
      ColorDescriptor(
        JupyterBundle.message("notebook.color.settings.editor.background"),
        NotebookEditorAppearance.EDITOR_BACKGROUND,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.code.cell.background"),
        NotebookEditorAppearance.CODE_CELL_BACKGROUND,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.code.cell.caret.row.background"),
        NotebookEditorAppearance.CARET_ROW_COLOR,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.progress.bar.running.cell"),
        DefaultNotebookEditorAppearance.PROGRESS_STATUS_RUNNING_COLOR,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.current.cell.stripe.selected"),
        NotebookEditorAppearance.CELL_STRIPE_SELECTED_COLOR,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.current.cell.stripe.hovered"),
        NotebookEditorAppearance.CELL_STRIPE_HOVERED_COLOR,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.cell.frame.selected"),
        NotebookEditorAppearance.CELL_FRAME_SELECTED_COLOR,
        ColorDescriptor.Kind.BACKGROUND
      ),
      ColorDescriptor(
        JupyterBundle.messagePointer("notebook.color.settings.cell.frame.hovered"),
        NotebookEditorAppearance.CELL_FRAME_HOVERED_COLOR,
        ColorDescriptor.Kind.BACKGROUND
      ),
    )
  }
}
