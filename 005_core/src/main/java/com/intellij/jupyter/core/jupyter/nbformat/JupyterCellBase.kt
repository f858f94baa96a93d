/*
 * Wraps one cell's JSON object and reads or writes most properties through the cell schema, so
 * they reflect the current JSON. A setter that changes something calls notifyNotebookChanged on
 * the owning notebook. Most schema setters return whether the value differed, and only then is a
 * notification sent. The notifyOnChange flag suppresses notifications, and the builder uses it
 * while filling in a new cell. Display flags and the executing state live in the "jupyter"
 * metadata object, and execution times live in the "ExecuteTime" entry.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.getJackson
import com.intellij.jupyter.core.jupyter.nbformat.metadata.ExecutionTimeMetadata
import com.intellij.jupyter.core.jupyter.nbformat.metadata.ExecutionTimeMetadata.Companion.formattingExecutionTime
import com.intellij.jupyter.core.jupyter.nbformat.metadata.ExecutionTimeMetadata.Companion.parseExecutionMetadata
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookCellSchema
import com.intellij.lang.Language
import java.time.ZonedDateTime
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JupyterCellBase(
  private val jupyterNotebook: JupyterNotebookBase,
  internal val json: ObjectNode,
  override val schema: JupyterNotebookCellSchema
) : JupyterMetadataAwareBase(),
  JupyterCell {

  init {
    // Runs before the property initializers below, so metadata and jupyterMetadata are read from
    // the revalidated JSON.
    schema.revalidateCell(json)
  }

  // Read once on creation; the setter only writes through to the json
  override var metadata: JupyterMetadata = schema.getCellMetadata(json)
    set(value) {
      runWithNotification {
        schema.setCellMetadata(json, value)
      }
    }

  private var notifyOnChange = true

  /**
   * Taken from metadata at construction; isExecuting, sourceHidden and outputsHidden read and
   * write this object.
   */
  private val jupyterMetadata: JupyterMetadata = metadata.getOrCreateObject("jupyter")

  override var cellType: JupyterCellType
    get() = try {
      // Any failure while reading the type yields UNDEFINED, so this getter never throws.
      schema.getCellType(json)
    }
    catch (e: Exception) {
      // The cell has wrong cell type
      JupyterCellType.UNDEFINED
    }
    set(value) {
      // Compares against the getter, so an unchanged type causes no write, revalidation or
      // notification.
      if (value == cellType) {
        return
      }
      runWithNotification {
        schema.setCellType(json, value)
        // Revalidates against the schema once the type has changed, before the notification goes
        // out.
        schema.revalidateCell(json)
      }
    }

  override var executionStartTime: ZonedDateTime?
    get() {
      // Null when the ExecuteTime entry holds no start time; otherwise the stored string is
      // parsed.
      val startTime = ExecutionTimeMetadata.createExecutionMetadata(getMetadata("ExecuteTime")).startTime ?: return null
      return parseExecutionMetadata(startTime)
    }
    set(value) {
      val executionTimeStart = formattingExecutionTime(value)
      // Builds the entry from the start value alone, instead of reading the existing ExecuteTime
      // entry as the end-time setter does.
      storeExecutionTime(ExecutionTimeMetadata(executionTimeStart))
    }

  override var executionEndTime: ZonedDateTime?
    get() {
      val endTime = ExecutionTimeMetadata.createExecutionMetadata(getMetadata("ExecuteTime")).endTime ?: return null
      return parseExecutionMetadata(endTime)
    }
    set(value) {

      val executionTimeEnd = formattingExecutionTime(value)
      // An end time is stored only when an ExecuteTime entry already exists; otherwise the call
      // returns without effect.
      val metadata = getMetadata("ExecuteTime") ?: return
      val executionTimeMetadata = ExecutionTimeMetadata.createExecutionMetadata(metadata)
      executionTimeMetadata.endTime = executionTimeEnd
      storeExecutionTime(executionTimeMetadata)
    }

  override var executionCount: Int?
    get() = if (schema.getSource(json).isEmpty()) null else schema.getExecutionCount(json)
    set(value) {
      // The schema setter reports whether the JSON changed, and only a change is notified; the
      // setters below follow the same pattern.
      if (schema.setExecutionCount(json, value)) {
        notifyIfNecessary()
      }
    }

  override var isExecuting: Boolean
    get() = jupyterMetadata.getBoolean("is_executing")
    set(value) {
      if (jupyterMetadata.setBoolean("is_executing", value)) {
        notifyIfNecessary()
      }
    }
  override var collapsed: Boolean
    get() = schema.getCollapsed(json)
    set(value) {
      if (schema.setCollapsed(json, value))
        notifyIfNecessary()
    }
  override var source: String
    get() = schema.getSource(json)
    set(value) {
      if (schema.setSource(json, value))
        notifyIfNecessary()
    }
  override var outputs: JupyterOutputs?
    get() = schema.getOutput(json)
    set(value) {
      // Notifies after every assignment, even when the outputs are unchanged.
      runWithNotification {
        schema.setOutput(json, value)
      }
    }
  override val attachments: JupyterAttachments
    get() = schema.getAttachments(json)
  override var id: String?
    get() = schema.getCellId(json)
    set(value) = schema.setCellId(json, value)

  override fun getContent(): ObjectNode = json

  override var sourceHidden: Boolean
    get() = jupyterMetadata.getBoolean("source_hidden")
    set(value) {
      if (jupyterMetadata.setBoolean("source_hidden", value)) {
        notifyIfNecessary()
      }
    }

  override var outputsHidden: Boolean
    get() = jupyterMetadata.getBoolean("outputs_hidden")
    set(value) {
      if (jupyterMetadata.setBoolean("outputs_hidden", value)) {
        notifyIfNecessary()
      }
    }

  override val level: Int
    get() = schema.getLevel(json)
  override val index: Int?
    get() = jupyterNotebook.computeCells()
      .indexOfFirst { (it as? JupyterCellBase)?.json == json }
      .takeIf { it != -1 }

  override fun setMetadata(key: String, value: JsonNode) {
    // A name equal to this cell type's entry in cellNames is never stored. If that same name is
    // already stored it is removed, and any other stored name is left as it is.
    if (isTrivialNameToFilter(key, value)) {
      cleanUpNameField(key, value)
      return
    }
    // Setting the value already stored neither writes nor notifies.
    if (getMetadata(key) == value) return
    runWithNotification {
      super.setMetadata(key, value)
    }
  }

  override fun setAllMetadataFrom(value: ObjectNode) {
    runWithNotification {
      super.setAllMetadataFrom(value)
    }
  }

  private fun isTrivialNameToFilter(
    key: String,
    value: JsonNode,
  ): Boolean = key == "name" && cellNames[this.cellType] == value.asText()

  private fun cleanUpNameField(key: String, value: JsonNode) {
    if (getMetadata(key) == value) {
      super.removeMetadata(key)
    }
  }

  private fun storeExecutionTime(executionTimeMetadata: ExecutionTimeMetadata) {
    if (executionTimeMetadata.startTime == null) {
      // A null start time removes the whole ExecuteTime entry, including any end time.
      removeMetadata("ExecuteTime")
    }
    else {
      // Serialized with the shared Jackson mapper and stored via setMetadata, so the
      // unchanged-value check and the notification both apply.
      val node = getJackson().valueToTree<JsonNode>(executionTimeMetadata)
      setMetadata("ExecuteTime", node)
    }
  }

  private fun runWithNotification(runnable: () -> Unit) {
    runnable()
    notifyIfNecessary()
  }

  private fun notifyIfNecessary() {
    if (notifyOnChange)
      jupyterNotebook.notifyNotebookChanged()
  }


  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as JupyterCellBase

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
    override fun isCompatible(notebookSchema: JupyterNotebookSchema): Boolean {
      return true
    }

    /**
     * Creates the cell with notifications off, sets its type, source, collapsed flag, count and
     * id, then turns notifications back on, so building sends nothing to the notebook.
     */
    override fun build(json: ObjectNode): JupyterCell =
      JupyterCellBase(notebook, json, schema.cellSchema).also { cell ->
        cell.notifyOnChange = false
        cell.cellType = cellType
        cell.source = source
        cell.collapsed = collapsed
        // A null count leaves whatever the JSON already holds.
        executionCount?.let { cell.executionCount = it }
        // A missing id is replaced by a random one from JupyterCellIdGenerator.
        cell.id = id ?: JupyterCellIdGenerator.makeRandom()
        cell.notifyOnChange = true
      }
  }
}
