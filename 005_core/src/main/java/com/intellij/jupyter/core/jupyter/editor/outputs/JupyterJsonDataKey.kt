/*
 * Pulls the application/json entry out of a Jupyter output data object, pretty-prints it into a
 * string and keeps it with the cell's execution count. The same string serves as the shown content
 * and as the diff content.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.core.util.Separators
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.statistic.NotebookOutputKeyType
import kotlinx.serialization.Serializable

@Serializable
class JupyterJsonDataKey(
  val json: String,
  override val executionCount: Int?
) : NotebookOutputDataKey, HasExecutionCount {
  companion object {
    /**
     * Shared writer: array elements go on separate lines, and object fields print as key, colon,
     * space, value instead of spacing both sides of the colon.
     */
    private val jacksonWriter = jackson.writer(
      DefaultPrettyPrinter()
        .withArrayIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE)
        .withSeparators(Separators.createDefaultInstance().withObjectFieldValueSpacing(Separators.Spacing.AFTER))
    )

    fun extract(dataObject: ObjectNode, executionCount: Int?): JupyterJsonDataKey? {
      // A data object with no JSON MIME entry is not JSON output, so null is returned and no key
      // is made.
      val jsonData = dataObject.get(MimeType.APPLICATION_JSON.mimeType) ?: return null

      val jsonString = jacksonWriter.writeValueAsString(jsonData)

      return JupyterJsonDataKey(jsonString, executionCount)
    }
  }

  override val statisticKey: NotebookOutputKeyType get() = NotebookOutputKeyType.JSON

  override val contentForDiffing: String
    get() = json
}
