package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
data class JupyterMergedTextOutputDataKey(val textOutputs: List<JupyterTextOutputDataKey>) : NotebookOutputDataKey, HasExecutionCount {
    /**
     * Only the first part's execution count is reported; a merged key with no parts has no count
     * and returns null.
     */
    override fun getExecutionCount(): Int? = textOutputs.firstOrNull()?.getExecutionCount()
    /**
     * Diffing uses only the first part's text, so later parts never change the diff result; an
     * empty list diffs as an empty string.
     */
    override fun getContentForDiffing(): String = textOutputs.firstOrNull()?.getContentForDiffing() ?: ""
    override fun getStatisticKey(): NotebookOutputKeyType = NotebookOutputKeyType.TEXT
}
