package com.intellij.jupyter.core.core

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.impl.actions.Outputs
import com.intellij.jupyter.core.core.types.UndefinedJupyterCellTypeProvider
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterMetadata
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.NlsSafe
import com.intellij.util.ui.EmptyIcon
import javax.swing.Icon
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * Describes one type of Jupyter notebook cell.
 * Implementations are registered through the extension point in [Companion].
 */
interface JupyterCellTypeProvider {
  /**
   * Notebook-specific jupyter's type of this cell.
   */
  val jupyterCellType: JupyterCellType

  /**
   * [NotebookCellLines.CellType] for this type of cell.
   */
  val cellType: NotebookCellLines.CellType
    get() = NotebookCellLines.CellType.CODE

  /**
   * Language of the code editor for this type of cell.
   * Plain text by default.
   */
  fun getLanguage(default: Language): Language {
    // The default parameter is ignored here; overrides may return it to take the caller's
    // language.
    return PlainTextLanguage.INSTANCE
  }

  /**
   * [Icon] for this type of cell.
   */
  val cellTypeIcon: Icon
    get() = EmptyIcon.create(16, 16)

  /**
   * A raw text, that is used as a cell header in `.ipynb` format.
   */
  val cellHeader: String?

  /**
   * A space followed by [cellHeader].
   */
  val cellSuffix: String
    get() = " $cellHeader"

  /**
   * Name of this type of cell for displaying in the UI.
   */
  val presentationText: @NlsSafe String

  /**
   * True if outputs of the cell should be cleared, false otherwise.
   * True by default.
   */
  fun needToClearOutputs(): Boolean = true

  /**
   * True if "split cell" action is supported for this type of cell.
   */
  val isSplitActionSupported: Boolean
    get() = false

  /**
   * True if "combine cells" action is supported for this type of cell.
   */
  val isMergeActionSupported: Boolean
    get() = false

  /**
   * True if "run cell in debugger" action is supported for this type of cell.
   */
  val isDebugActionSupported: Boolean
    get() = false

  /**
   * True if "apply machine learning to this cell" action is supported for this type of cell.
   */
  val isMLActionSupported: Boolean
    get() = false

  /**
   * True if this type of cell holds no code.
   * True by default.
   */
  val isNoCode: Boolean
    get() = true

  /**
   * Writes the given [metadata], [outputs] and [executionCount] of this type of cell into [dest].
   * [setId] and [setCellType] tell whether the id and the type of [dest] should be set as well.
   */
  fun setDataToCell(
    dest: JupyterCell,
    setId: Boolean,
    setCellType: Boolean,
    metadata: JupyterMetadata,
    outputs: Outputs?,
    executionCount: Int?,
  ) {
    // No id is passed in, so setId has nothing to write here.
    if (setCellType) dest.cellType = jupyterCellType
    dest.metadata = metadata
    dest.outputs = outputs?.outputs
    dest.executionCount = executionCount
  }

  /**
   * Adjusts the [json] representation of a cell of this type.
   * By default, removes the `outputs_hidden` field.
   */
  fun revalidateCell(json: ObjectNode, cellExecutionCountFieldName: String) {
    // This only removes a top-level field of the given node; nested metadata is left untouched.
    json.remove("outputs_hidden")
  }

  /**
   * Adjusts the [json] representation of a cell of this type for nbformat 4.
   * By default, adds [cellExecutionCountFieldName] with a null value if it is missing.
   */
  fun revalidateCellV4(json: ObjectNode, cellExecutionCountFieldName: String) {
    // An existing field is kept as it is, even when its value is already null, so revalidation can
    // run more than once with the same result.
    if (!json.has(cellExecutionCountFieldName)) {
      json.putNull(cellExecutionCountFieldName)
    }
  }

  companion object {
    /**
     * Providers are looked up through this point on every call, so lists are never cached here.
     */
    val EP_NAME = ExtensionPointName.create<JupyterCellTypeProvider>("com.intellij.jupyter.core.jupyterCellTypeProvider")

    /**
     * The list of all known [JupyterCellTypeProvider]s.
     */
    fun allProviders(): List<JupyterCellTypeProvider> {
      return EP_NAME.extensionList
    }

    /**
     * [JupyterCellTypeProvider] for this [type].
     * If there is no such [JupyterCellTypeProvider], the [UndefinedJupyterCellTypeProvider] will be returned.
     */
    fun providerByType(type: JupyterCellType): JupyterCellTypeProvider {
      // The first registered match wins, so duplicate providers for one type are shadowed by
      // extension order. The fallback is built anew on each miss and is never null.
      return allProviders().firstOrNull { it.jupyterCellType == type } ?: UndefinedJupyterCellTypeProvider()
    }

    /**
     * [JupyterCellTypeProvider] for the specified cell header.
     * See [cellHeader].
     * If there is no such [JupyterCellTypeProvider], null will be returned.
     */
    fun providerByHeader(header: String): JupyterCellTypeProvider? {
      // Unlike providerByType this has no fallback: a header that matches no provider yields null.
      // The comparison is exact, so a header with different spacing or case finds nothing.
      return allProviders().firstOrNull { it.cellHeader == header }
    }
  }
}

/**
 * The provider of this cell's [JupyterCell.cellType]; setting a provider sets the cell's type.
 */
var JupyterCell.cellTypeProvider: JupyterCellTypeProvider
  get() = JupyterCellTypeProvider.providerByType(cellType)
  set(value) {
    cellType = value.jupyterCellType
  }
