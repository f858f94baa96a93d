/*
 * Bundles a list of text output keys into one serializable key, counted as TEXT, that stands for
 * the whole group through its first entry.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
data class JupyterMergedTextOutputDataKey(val textOutputs: List<JupyterTextOutputDataKey>) : NotebookOutputDataKey, HasExecutionCount {
    /**
     * Null when the list is empty.
     */
    override val executionCount: Int? get() = textOutputs.firstOrNull()?.executionCount
    /**
     * Later entries never affect diffing, and an empty list diffs as empty text.
     */
    override val contentForDiffing: String get() = textOutputs.firstOrNull()?.contentForDiffing ?: ""
    override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.TEXT
}
