/*
 * Offers completion variants for a cell tag text field. Each time completion runs, the item list
 * is reset to the tag names the tags service reports for the editor's notebook, followed by the
 * default "parameters" entry.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.jupyter.core.jupyter.nbformat.tags.JupyterTagsService
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware
import com.intellij.ui.TextFieldWithAutoCompletionListProvider
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class NotebookCellTagCompletionProvider(private val editor: Editor) : TextFieldWithAutoCompletionListProvider<String>(listOf()), DumbAware {
  override fun getLookupString(item: String): String = item

  override fun fillCompletionVariants(parameters: CompletionParameters, prefix: String, result: CompletionResultSet) {
    // Items are reset on every call, so tags added since the last completion show up.
    setItems(getPossibleTags())
    super.fillCompletionVariants(parameters, prefix, result)
  }

  private fun getPossibleTags(): List<String> {
    // A null result from the tags service falls back to an empty list, leaving only the defaults.
    val edtSet = JupyterTagsService.getInstance().getAllTagsForNotebook(editor)?.map { it.name }?.toList() ?: listOf()
    return edtSet + DEFAULT_VALUES
  }

  companion object {
    val DEFAULT_VALUES: List<String> = listOf("parameters")
  }
}
