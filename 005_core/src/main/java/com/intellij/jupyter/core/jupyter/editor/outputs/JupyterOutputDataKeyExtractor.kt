/*
 * Turns the outputs of a Jupyter code cell into an ordered list of notebook output data keys.
 * extract checks the editor and cell type, then extractImpl walks the cell's outputs in order.
 * Each output first tries the native route: extension-point providers, then built-in handling of
 * images, markdown, plain text, JSON, stream and error outputs. Outputs that get no native key go
 * to a web collector along with a running web index. After the loop the collector may add one more
 * key not tied to any output, and the finished list is reported to the feature usage collector
 * before it is returned.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JupyterDSettingsMarkdownRenderMode
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterDataKeyCollector
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.nbformat.DisplayDataContainer
import com.intellij.jupyter.core.jupyter.nbformat.JupyterDisplayDataOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterErrorOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterExecuteResultOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.jupyter.core.jupyter.nbformat.JupyterOutput
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKey
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl

class JupyterOutputDataKeyExtractor : NotebookOutputDataKeyExtractor {

  /**
   * Returns null, not an empty list, when the editor is not a Jupyter editor or the cell is not a
   * code cell.
   */
  override fun extract(editor: Editor, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey>? {
    if (!editor.isJupyter) {
      return null
    }
    if (interval.type != NotebookCellLines.CellType.CODE) {
      return null
    }

    return extractImpl(editor, interval)
  }

  /**
   * The execution count is carried only when the bound output is an execute result, so display
   * outputs and the unbound web info (null output) get a null count.
   */
  private fun JupyterWebOutputInfo.toResult(result: MutableList<NotebookOutputDataKey>, output: JupyterOutput?) {
    val executionResultOutput = output as? JupyterExecuteResultOutput
    result.add(JupyterBrowserOutputDataKey(this, executionResultOutput?.executionCount))
  }

  private fun extractImpl(editor: Editor, interval: NotebookCellLines.Interval): List<NotebookOutputDataKey> {
    // The cast requires the editor to be an EditorImpl. When the cell ordinal has no outputs, the
    // result is an empty list.
    val cellOutputs = getOutputsForIndex(editor as EditorImpl, interval.ordinal) ?: return emptyList()
    val outputs = cellOutputs.outputs

    val outputDataKeys = ArrayList<NotebookOutputDataKey>()

    // Counts only outputs that became web outputs. For example, outputs [stream, html, html] give
    // the two html outputs indices 0 and 1, because the stream output always gets a native text
    // key when no stream provider matches.
    var webIndex = 0
    val webDataKeyCollector = JupyterDataKeyCollector()

    // One pointer is created per cell and shared by every output's extraction.
    val cellPointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    for ((index, output) in outputs.withIndex()) {
      // For three outputs, only index 2 is passed as the last one.
      val key = extractOutputDataKeysForSwingTypes(editor, cellPointer, output, isLastForCell = index == outputs.size - 1)
      if (key != null) {
        outputDataKeys.add(key)
        // A native key wins, and the web collector is never asked about this output.
        continue
      }

      val webInfo = webDataKeyCollector.createOutputInfo(output to webIndex, interval, editor)
      if (webInfo != null) {
        webInfo.toResult(outputDataKeys, output)
        ++webIndex
      }
    }

    // web output info that is not bound to any particular output
    webDataKeyCollector.createOutputInfo(null, interval, editor)?.toResult(outputDataKeys, null)

    // Runs after the unbound web key is added, so that key is included in the report.
    JupyterFeatureCollectorManager.getInstance().collectOutputTypes(editor, outputDataKeys)

    return outputDataKeys
  }

  private fun extractOutputDataKeysForSwingTypes(editor: Editor,
                                                 cellPointer: NotebookIntervalPointer,
                                                 output: JupyterOutput,
                                                 isLastForCell: Boolean): NotebookOutputDataKey? {
    return when (output) {
      is JupyterDisplayDataOutput -> {
        val data = output.data

        // A widget view whose model id is already in the notebook's comm storage gets no native
        // key. It returns null and goes to the web collector.
        if (data.has(MimeType.WIDGET_VIEW.mimeType)) {
          val notebookVirtualFile = editor.notebookFileOrNull
          val storage = notebookVirtualFile?.let { CommStorage.getOrInit(it) }

          // model_id must be a JSON text node. Any other node type leaves modelId null, and the
          // output continues down the native path.
          val viewModelId = data.getAsJsonNode(MimeType.WIDGET_VIEW.mimeType)?.get("model_id") as? TextNode
          val modelId = viewModelId?.textValue()
          if (modelId != null && storage?.contains(modelId) == true) {
            return null
          }
        }

        // The count is present only when this output is also an execute result; otherwise it is
        // null.
        val executionCount = (output as? JupyterExecuteResultOutput)?.executionCount
        // External providers get the first chance. Built-in detection runs only if none of them
        // returns a key.
        extractDisplayKeyByExternalProvider(executionCount, editor, cellPointer, isLastForCell, data)
        ?: detectSwingOutputRepresentation(executionCount, data, output.metadata)
      }
      is JupyterStreamOutput -> {
        val extractionResult = extractStreamKeyByExternalProvider(editor, cellPointer, output, isLastForCell)
        // A matching provider's result is used even when it is null; in that case no native key is
        // made and the output goes to the web collector.
        if (extractionResult?.matchFound == true) {
          extractionResult.result
        }
        else {
          // A stream named "stderr" becomes an error-typed text key. Stream text never carries an
          // execution count.
          asTextOutputDataKey(output.text, null, isStream = true, output.name == "stderr")
        }
      }
      is JupyterErrorOutput -> asErrorOutputDataKey(output)
      else -> null
    }
  }

  private fun detectSwingOutputRepresentation(executionCount: Int?, data: DisplayDataContainer, metadata: JupyterMetadata): NotebookOutputDataKey? {
    val mimeTypes = data.items.toList()

    // Only the first acceptable non-widget mime type decides the representation, and MimeType sets
    // that order. With none, the output is left to the web path.
    val mimeType = MimeType.getFirstAcceptableMimeTypeNotWidget(mimeTypes) ?: return null

    return when (mimeType) {
      MimeType.IMAGE_PNG -> {
        val content = data.getAsString(mimeType.mimeType) ?: return null
        // PNG content containing this marker is refused here and left to the web path.
        if (content.contains("acTL")) {
          return null
        }
        JupyterImageOutputDataKey(content, JupyterOutputImageFormats.PNG, getImageSizeFromMetadata(metadata, MimeType.IMAGE_PNG), executionCount)
      }
      MimeType.IMAGE_JPG -> {
        val content = data.getAsString(mimeType.mimeType) ?: return null
        JupyterImageOutputDataKey(content, JupyterOutputImageFormats.JPEG, getImageSizeFromMetadata(metadata, MimeType.IMAGE_JPG), executionCount)
      }
      MimeType.TEXT_MARKDOWN -> {
        val content = data.getAsString(mimeType.mimeType) ?: return null

        // In the NOTEBOOK_CEF render mode, markdown is left to the web path.
        if (JupyterSettings.getInstance().markdownRenderMode == JupyterDSettingsMarkdownRenderMode.NOTEBOOK_CEF) {
          return null
        }

        JupyterMarkdownOutputDataKey(content)
      }
      MimeType.TEXT_PLAIN -> {
        val content = data.getAsMultiline(mimeType.mimeType) ?: return null
        asTextOutputDataKey(content, executionCount, isStream = false)
      }
      MimeType.APPLICATION_JSON -> {
        // JSON is read from the whole data container rather than from a single mime entry.
        JupyterJsonDataKey.extract(data.json, executionCount)
      }
      else -> null
    }
  }

  /**
   * Both width and height must be present, or the size is null. Fractions are truncated by toInt,
   * so 640.7 becomes 640.
   */
  private fun getImageSizeFromMetadata(metadata: JupyterMetadata, mimeType: MimeType): JupyterImageOutputDataKey.Size? {
    val sizeObject = metadata.getObject(mimeType.mimeType) ?: return null
    val width = sizeObject.getDouble("width")?.toInt() ?: return null
    val height = sizeObject.getDouble("height")?.toInt() ?: return null
    return JupyterImageOutputDataKey.Size(width, height)
  }

  private fun extractDisplayKeyByExternalProvider(executionCount: Int?,
                                                  editor: Editor,
                                                  cellPointer: NotebookIntervalPointer,
                                                  isLastForCell: Boolean,
                                                  data: DisplayDataContainer): NotebookOutputDataKey? {
    // Lazy, so the backed-file lookup runs at most once, at the first provider call, and never if
    // there are no providers.
    val notebookFile: BackedNotebookVirtualFile? by lazy {
      editor.virtualFile?.let { BackedNotebookVirtualFile.takeIfBacked(it) }
    }
    // Providers are asked in extension order, and the sequence stops at the first non-null key.
    return NotebookDisplayOutputDataKeyExtractor.EP_NAME.extensionList.asSequence()
      .mapNotNull { it.extractKey(editor, notebookFile, data, executionCount, cellPointer, isLastForCell) }
      .firstOrNull()
  }

  private fun extractStreamKeyByExternalProvider(editor: Editor, cellPointer: NotebookIntervalPointer, output: JupyterOutput, isLastForCell: Boolean): NotebookStreamOutputDataKeyExtractor.ExtractionResult? {
    // Picks the first provider whose result reports a match, even if that result holds no key.
    // Null means no provider matched.
    return NotebookStreamOutputDataKeyExtractor.EP_NAME.extensionList.asSequence()
      .map { it.extractKey(editor, cellPointer, output, isLastForCell) }
      .filter { it.matchFound }
      .firstOrNull()
  }

  /**
   * STDERR when isError is set, otherwise STDOUT.
   */
  private fun asTextOutputDataKey(outputLines: List<String>, executionCount: Int?, isStream: Boolean, isError: Boolean = false): JupyterTextOutputDataKey {
    return JupyterTextOutputDataKey(outputLines, executionCount, isStream, if (isError) JupyterTextOutputDataKey.OutputType.STDERR else JupyterTextOutputDataKey.OutputType.STDOUT)
  }

  private fun asErrorOutputDataKey(output: JupyterErrorOutput): JupyterErrorOutputDataKey {
    val exceptionType = output.ename
    val exceptionValue = output.evalue
    // Adds a newline to every traceback line except the last, so ["a", "b"] becomes ["a\n", "b"].
    val traceback = output.traceback.let { tb -> tb.mapIndexed { i: Int, s: String -> if (i != tb.size - 1) "$s\n" else s } }
    return JupyterErrorOutputDataKey(exceptionType, exceptionValue, traceback)
  }

}
