/*
 * Defines the color settings page for Jupyter Python notebooks. It shows a demo with one markdown
 * cell and one code cell, highlighted by a JupyterSyntaxHighlighter. Tags in the demo text map to
 * text attribute keys, so the preview can show Python and inline-value colors. The page offers
 * three attribute entries and no plain color entries.
 */
package com.intellij.jupyter.py.editor.colors

import com.intellij.notebooks.jupyter.core.icons.JupyterCoreIcons
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterSyntaxHighlighter
import com.intellij.jupyter.core.jupyter.editor.colors.CELL_MARKER
import com.intellij.jupyter.core.jupyter.editor.colors.INLINE_VALUES
import com.intellij.jupyter.core.jupyter.editor.colors.SELECTED_CELL
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.options.colors.AttributesDescriptor
import com.intellij.openapi.options.colors.ColorDescriptor
import com.intellij.openapi.options.colors.ColorSettingsPage
import com.jetbrains.python.highlighting.PyHighlighter
import javax.swing.Icon

internal class JupyterPyColorSettingsPage : ColorSettingsPage {
  /**
   * The highlighter is built with null for both of its arguments.
   */
  override fun getHighlighter(): JupyterSyntaxHighlighter = JupyterSyntaxHighlighter(null, null)

  /**
   * Keys match the tag names used in getDemoText. The markdown heading borrows the Python doc
   * comment attributes.
   */
  override fun getAdditionalHighlightingTagToDescriptorMap(): Map<String, TextAttributesKey> = mutableMapOf(
    "py_byte_string" to PyHighlighter.PY_BYTE_STRING,
    "py_function_call" to PyHighlighter.PY_FUNCTION_CALL,
    "md_h1" to PyHighlighter.PY_DOC_COMMENT,
    "jupyter_inline" to INLINE_VALUES
  )

  /**
   * Only these three keys are listed as entries. The Python keys used in the demo come from
   * PyHighlighter.
   */
  override fun getAttributeDescriptors(): Array<AttributesDescriptor> = arrayOf(
    AttributesDescriptor(JupyterBundle.message("jupyter.colors.cell.header"), CELL_MARKER),
    AttributesDescriptor(JupyterBundle.message("jupyter.colors.inline.values"), INLINE_VALUES),
    AttributesDescriptor(JupyterBundle.message("jupyter.colors.selected.cell"), SELECTED_CELL),
  )

  override fun getColorDescriptors(): Array<ColorDescriptor> = arrayOf()

  override fun getDisplayName(): String = JupyterBundle.message("jupyter.colors.name")

  override fun getDemoText(): String {
    // The #%% lines mark cells and their type. trimIndent removes the shared indent and the blank
    // closing line, keeping the two blank lines after the code.
    return """
      #%% md
      
      <md_h1># Markdown cell</md_h1>
      
      #%% code
      
      <py_function_call>print</py_function_call>(<py_byte_string>'Hello World!</py_byte_string>')
      a = 1
      b = a + 1  <jupyter_inline>a: 1</jupyter_inline>
      
      
    """.trimIndent()
  }

  override fun getIcon(): Icon = JupyterCoreIcons.StatusBarJupyter
}
