/*
 * Exposes notebook editor colors on the IDE's color scheme settings page so users can edit them.
 * The page offers no text-attribute entries and no sample text; its only content is the color list
 * from getColorDescriptors, which ties each localized label to a color key used by the notebook
 * appearance classes.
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

class NotebookColorSettingsPage : ColorSettingsPage {
  override fun getDisplayName(): String {
    return JupyterBundle.message("notebook.color.settings.title")
  }

  override fun getIcon(): Icon? {
    return null
  }

  override fun getHighlighter(): SyntaxHighlighter {
    return PlainSyntaxHighlighter()
  }

  /**
   * A single space keeps the preview pane empty, since there are no text attributes to demonstrate
   * with the plain highlighter.
   */
  override fun getDemoText(): String {
    return " "
  }

  override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey>? {
    return null
  }

  /**
   * Empty on purpose: every editable setting here is a plain color, returned by
   * getColorDescriptors instead.
   */
  override fun getAttributeDescriptors(): Array<AttributesDescriptor> {
    return emptyArray()
  }

  /**
   * Eight entries in the order shown on the page: the two gutter execution count keys are
   * FOREGROUND colors, and the editor, cell, caret row, progress bar and cell stripe keys are
   * BACKGROUND colors. A color the user picks is saved in the scheme under the listed key, so
   * renaming a key here detaches it from stored schemes.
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
      )
    )
  }
}
