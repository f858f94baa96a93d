/*
 * Adds a notebook section to the editor color scheme settings. It lists one text-attributes key
 * for the buttons between cells and eight color keys taken from DefaultNotebookEditorAppearance.
 * Each color descriptor pairs a localized label with a key and a kind that marks it as a
 * foreground or a background color. A plain highlighter over a one-space demo text, with no tag
 * map, gives the page no sample regions linked to these keys.
 */
package com.intellij.jupyter.core.jupyter.settings.ui

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.notebooks.ui.editor.DefaultNotebookEditorAppearance
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.fileTypes.PlainSyntaxHighlighter
import com.intellij.openapi.fileTypes.SyntaxHighlighter
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import javax.swing.Icon

class NotebookColorSettingsPage : ColorSettingsPage {
  /**
   * No icon is shown for this page.
   */
  override fun getIcon(): Icon? = null

  override fun getHighlighter(): SyntaxHighlighter = PlainSyntaxHighlighter()

  /**
   * One space of demo text; because the tag map below is null, no region of it is tied to a key.
   */
  override fun getDemoText(): String = " "

  override fun getAdditionalHighlightingTagToDescriptorMap(): MutableMap<String, TextAttributesKey>? = null

  override fun getAttributeDescriptors(): Array<AttributesDescriptor> = arrayOf(
    AttributesDescriptor(JupyterBundle.messagePointer("notebook.color.settings.buttons.between.cells"),
                         DefaultNotebookEditorAppearance.SAUSAGE_BUTTON_APPEARANCE)
  )

  /**
   * with brings the members of the appearance object into scope, so codeCellBackgroundColorKey is
   * read from it in the same way as the constant keys.
   */
  override fun getColorDescriptors(): Array<out ColorDescriptor> = run {
    with(DefaultNotebookEditorAppearance) {
      arrayOf(
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.gutter.input.execution.count"),
          GUTTER_INPUT_EXECUTION_COUNT,
          ColorDescriptor.Kind.FOREGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.gutter.output.execution.count"),
          GUTTER_OUTPUT_EXECUTION_COUNT,
          ColorDescriptor.Kind.FOREGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.code.cell.background"),
          codeCellBackgroundColorKey,
          ColorDescriptor.Kind.BACKGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.progress.bar.running.cell"),
          PROGRESS_STATUS_RUNNING_COLOR,
          ColorDescriptor.Kind.BACKGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.buttons.between.cells.keyboard.shortcuts"),
          SAUSAGE_BUTTON_SHORTCUT_COLOR,
          ColorDescriptor.Kind.FOREGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.buttons.between.cells.borders"),
          SAUSAGE_BUTTON_BORDER_COLOR,
          ColorDescriptor.Kind.BACKGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.current.cell.stripe.command.mode"),
          CELL_UNDER_CARET_COMMAND_MODE_STRIPE_COLOR,
          ColorDescriptor.Kind.BACKGROUND
        ),
        ColorDescriptor(
          JupyterBundle.messagePointer("notebook.color.settings.current.cell.stripe.edit.mode"),
          CELL_UNDER_CARET_EDITOR_MODE_STRIPE_COLOR,
          ColorDescriptor.Kind.BACKGROUND
        ),
      )
    }
  }

  /**
   * Title of the color section, looked up from the bundle on each call.
   */
  override fun getDisplayName(): String = JupyterBundle.message("notebook.color.settings.title")
}
