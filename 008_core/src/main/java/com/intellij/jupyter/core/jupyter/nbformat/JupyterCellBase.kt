/*
 * Wraps one cell's JSON object from a notebook and reads and writes each cell property through the
 * schema instead of editing the tree directly. Setters write through the schema and, when
 * something changed, call notifyIfNecessary, which tells the owning notebook unless notifyOnChange
 * is off. Cell flags live in the "jupyter" metadata object, and execution times live in an
 * "ExecuteTime" metadata entry. The nested builder mutes notifications, creates a cell over a
 * given JSON object, fills it, then turns notifications back on.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.metadata.ExecutionTimeMetadata
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.lang.Language
import java.time.ZonedDateTime
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * A cell backed by a JSON tree of the notebook. [notifyOnChange] defines if change notifications must be
 * triggered; it is turned off while a builder fills in a new cell.
 */
internal class JupyterCellBase(
  private val jupyterNotebook: JupyterNotebookBase,
  internal val json: ObjectNode,
  override val schema: JupyterNotebookCellSchema,
) : JupyterCell, JupyterMetadataAwareBase() {

  /**
   * Runs before the property initializers below, so metadata and jupyterMetadata are read from a
   * tree that has already been revalidated.
   */
  init {
    schema.revalidateCell(json)
  }

  override var cellType: JupyterCellType
    get() = try {
      schema.getCellType(json)
    }
    catch (e: Exception) {
      JupyterCellType.UNDEFINED
    }
    set(value) {
      // When the type is unchanged, skips the write, the revalidation and the notification. The
      // comparison uses the getter, so a type that cannot be read counts as UNDEFINED.
      if (value == cellType) return

      runWithNotification {
        schema.setCellType(json, value)
        // Revalidates the tree after the type change and before listeners are notified.
        schema.revalidateCell(json)
      }
    }

  /**
   * Sets in cell meta with name tag jupyter key is_executing value is boolean
   */
  override var isExecuting: Boolean
    get() = jupyterMetadata.getBoolean("is_executing")
    set(value) {
      // setBoolean reports whether the stored value changed, and listeners are notified only then.
      val changed = jupyterMetadata.setBoolean("is_executing", value)
      if (changed) notifyIfNecessary()
    }

  override var collapsed: Boolean
    get() = schema.getCollapsed(json)
    set(value) {
      val changed = schema.setCollapsed(json, value)
      if (changed) notifyIfNecessary()
    }

  override var source: String
    get() = schema.getSource(json)
    set(value) {
      val changed = schema.setSource(json, value)
      if (changed) notifyIfNecessary()
    }

  override var outputs: JupyterOutputs?
    get() = schema.getOutput(json)
    set(value) {
      // Unlike most setters here, this one notifies even when the outputs are unchanged.
      runWithNotification {
        schema.setOutput(json, value)
      }
    }

  override val attachments: JupyterAttachments?
    get() = schema.getAttachments(json)

  override var id: String?
    get() = schema.getCellId(json)
    set(value) {
      // Writes the id without notifying listeners.
      schema.setCellId(json, value)
    }

  override val content: ObjectNode
    get() = json

  override var sourceHidden: Boolean
    get() = jupyterMetadata.getBoolean("source_hidden")
    set(value) {
      val changed = jupyterMetadata.setBoolean("source_hidden", value)
      if (changed) notifyIfNecessary()
    }

  override var outputsHidden: Boolean
    get() = jupyterMetadata.getBoolean("outputs_hidden")
    set(value) {
      val changed = jupyterMetadata.setBoolean("outputs_hidden", value)
      if (changed) notifyIfNecessary()
    }

  override val level: Int
    get() = schema.getLevel(json)

  override val index: Int?
    get() = jupyterNotebook.computeCells().indexOfFirst { (it as? JupyterCellBase)?.json == this.json }.takeIf { it != -1 }

  override var executionStartTime: ZonedDateTime?
    get() = ExecutionTimeMetadata.createExecutionMetadata(getMetadata("ExecuteTime")).startTime?.let {
      ExecutionTimeMetadata.parseExecutionMetadata(it)
    }
    set(value) {
      val executionTimeStart: String? = ExecutionTimeMetadata.formattingExecutionTime(value)
      // Stores a new entry that holds only the start time, so any stored end time is dropped. If
      // the formatted start is null, the entry is removed instead.
      storeExecutionTime(ExecutionTimeMetadata(startTime = executionTimeStart))
    }

  override var executionEndTime: ZonedDateTime?
    get() = ExecutionTimeMetadata.createExecutionMetadata(getMetadata("ExecuteTime")).endTime?.let {
      ExecutionTimeMetadata.parseExecutionMetadata(it)
    }
    set(value) {
      val executionTimeEnd: String? = ExecutionTimeMetadata.formattingExecutionTime(value)
      // Does nothing when no "ExecuteTime" entry exists, so the start time must be set before the
      // end time.
      val metaData: JsonNode = getMetadata("ExecuteTime") ?: return
      val executionTimeMetadata: ExecutionTimeMetadata = ExecutionTimeMetadata.createExecutionMetadata(metaData)
      executionTimeMetadata.endTime = executionTimeEnd
      // Keeps the stored start time. If that start is null, storeExecutionTime removes the whole
      // entry.
      storeExecutionTime(executionTimeMetadata)
    }

  override var executionCount: Int?
    get() = if (source.isNullOrEmpty()) null else {
      schema.getExecutionCount(json)
    }
    set(value) {
      val changed = schema.setExecutionCount(json, value)
      if (changed) notifyIfNecessary()
    }

  override fun setMetadata(key: String, value: JsonNode) {
    // A "name" equal to the default marker for the current type, such as "#%%\n" for a CODE cell,
    // is not stored. Instead, an identical existing entry is removed, without notification.
    if (isTrivialNameToFilter(key, value)) {
      cleanUpNameField(key, value)
      return
    }
    // Writes and notifies only when the value differs from the stored one.
    if (getMetadata(key) != value) {
      runWithNotification {
        super.setMetadata(key, value)
      }
    }
  }

  override fun setAllMetadataFrom(value: ObjectNode) {
    runWithNotification {
      super.setAllMetadataFrom(value)
    }
  }

  private fun isTrivialNameToFilter(key: String, value: JsonNode) = key == "name" && cellNames[cellType] == value.asText()

  private fun cleanUpNameField(key: String, value: JsonNode) {
    if (getMetadata(key) == value) {
      super.removeMetadata(key)
    }
  }

  /**
   * Read from the JSON when the cell is constructed. It must stay declared before jupyterMetadata,
   * which is taken from it.
   */
  override var metadata: JupyterMetadata = schema.getCellMetadata(json)
    set(value) {
      runWithNotification {
        schema.setCellMetadata(json, value)
      }
    }

  private fun storeExecutionTime(executionTimeMetadata: ExecutionTimeMetadata) {
    if (executionTimeMetadata.startTime == null)
      removeMetadata("ExecuteTime")
    else {
      // Serialized with the shared Jackson mapper and written through setMetadata, which notifies
      // only if the node changed.
      val node = jackson.valueToTree<JsonNode>(executionTimeMetadata)
      setMetadata("ExecuteTime", node)
    }
  }

  private val jupyterMetadata: JupyterMetadata = metadata.getOrCreateObject("jupyter")

  private var notifyOnChange: Boolean = true

  private fun runWithNotification(runnable: () -> Unit) {
    runnable()
    // Notifies after the change has been applied, whether or not it altered anything.
    notifyIfNecessary()
  }

  private fun notifyIfNecessary() {
    if (notifyOnChange) {
      jupyterNotebook.notifyNotebookChanged()
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as JupyterCellBase

    // Compares all five fields. hashCode combines the same five fields, so equal cells give equal
    // hashes.
    if (jupyterNotebook != other.jupyterNotebook) return false
    if (json != other.json) return false
    if (schema != other.schema) return false
    if (metadata != other.metadata) return false
    if (jupyterMetadata != other.jupyterMetadata) return false

    return true
  }

  override fun hashCode(): Int {
    var result = jupyterNotebook.hashCode()
    result = 31 * result + json.hashCode()
    result = 31 * result + schema.hashCode()
    result = 31 * result + metadata.hashCode()
    result = 31 * result + jupyterMetadata.hashCode()
    return result
  }

  class JupyterCellBuilderBase(
    val notebook: JupyterNotebookBase,
    override var cellType: JupyterCellType = JupyterCellType.RAW,
    override var language: Language? = null,
    override var executionCount: Int? = null,
    override var collapsed: Boolean = false,
    override var source: String = "",
    override var id: String? = null,
    private val schema: JupyterNotebookSchema
  ) : JupyterCellBuilder {

    /**
     * Accepts every schema.
     */
    override fun isCompatible(notebookSchema: JupyterNotebookSchema): Boolean {
      return true
    }

    override fun build(json: ObjectNode): JupyterCell {
      val cellBase = JupyterCellBase(
        notebook,
        json,
        schema.cellSchema
      )
      // Setting cellType first revalidates the tree before source, collapsed and the count are
      // written.
      cellBase.notifyOnChange = false
      cellBase.cellType = cellType
      cellBase.source = source
      cellBase.collapsed = collapsed
      // A null builder count leaves whatever count the JSON already holds.
      executionCount?.let { cellBase.executionCount = it }

      // Without a preset id, a random 64-bit value is generated as a hex string.
      val dataId = id ?: JupyterCellIdGenerator.makeRandom()
      cellBase.id = dataId

      // Notifications are turned back on only after all fields are set.
      cellBase.notifyOnChange = true
      return cellBase
    }
  }
}
