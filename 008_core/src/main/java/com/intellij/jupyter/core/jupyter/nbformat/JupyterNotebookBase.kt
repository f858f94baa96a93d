/*
 * Wraps a notebook's JSON tree and uses the schema to find its cells, metadata and kernel spec.
 * Cells are not stored: each read wraps the current JSON object in a new JupyterCellBase.
 * Inserting or removing a cell happens under a read-write lock, and the events fire only after the
 * lock is released. Kernel spec, metadata, swap and cell-count changes call notifyNotebookChanged.
 * Saving deep-copies the tree, runs the before-save steps on that copy, and writes it with a
 * custom pretty printer.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.jupyter.core.core.cellTypeProvider
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.PrettyPrinter
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.lang.JupyterDialectProvider
import com.intellij.jupyter.core.jupyter.nbformat.schema.JupyterNotebookSchemaVersion
import com.intellij.lang.Language
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.text.Strings
import com.intellij.util.LineSeparator
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.containers.ContainerUtil
import java.io.IOException
import java.io.Writer
import java.lang.invoke.MethodHandles
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write

/**
 * Base implementation of [JupyterNotebook] interface.
 */
class JupyterNotebookBase internal constructor(override val json: ObjectNode, private val schema: JupyterNotebookSchema)
  : JupyterMetadataAwareBase(), JupyterNotebook {
  /**
   * Guards reads and structural edits of the cells array; kernel spec and metadata access do not
   * take it.
   */
  private val cellsLock = ReentrantReadWriteLock()

  /**
   * Volatile so that a replaced listeners object is seen by whichever thread fires the next event.
   */
  @Volatile
  override var listeners: JupyterListeners = JupyterListeners()

  /**
   * Resolved once, at construction, from the same JSON tree the notebook edits.
   */
  override val metadata: JupyterMetadata = schema.getMetadata(json)

  override val version: JupyterNotebookSchemaVersion
    get() = schema.version

  override fun computeCells(): List<JupyterCell> {
    val lock = cellsLock.readLock()
    lock.withLock {
      // The list's size is fixed when it is built, so later inserts or removes do not change a
      // list already returned.
      return cellsNode.map { createCell(it as ObjectNode) }.toList()
    }
  }

  override var kernelSpec: JupyterKernelSpec?
    get() = schema.getJupyterKernelSpec(json)
    set(value) {
      schema.setJupyterKernelSpec(json, value)
      notifyNotebookChanged()
    }

  /**
   * Candidates that return null are dropped. The default dialect is used only when every candidate
   * returns null. If all non-null results are Language.ANY, the result falls back to plain text;
   * for example, an unknown language_info name gives ANY and no later candidate matches. Whatever
   * is chosen is then passed through promoteToJupyterPythonIfNecessary.
   */
  override val language: Language
    get() = promoteToJupyterPythonIfNecessary(
      LANGUAGE_CANDIDATES.asSequence()
        .mapNotNull { getLanguage -> getLanguage(this) }
        .ifEmpty { sequenceOf(JupyterDialectProvider.getDefaultDialect()) }
        .firstOrNull {
          it != Language.ANY
        } ?: PlainTextLanguage.INSTANCE)

  /**
   * Appends: the index is the current cell count.
   */
  override fun addCell(builder: JupyterCellBuilder.() -> Unit) = addCell(cellsNode.size(), builder)

  override fun addCell(index: Int, builder: (JupyterCellBuilder) -> Unit): JupyterCell {
    val cellBuilder = JupyterCellBase.JupyterCellBuilderBase(this, schema = schema).apply(builder)
    checkCellBuilder(cellBuilder)
    // The builder is checked before locking. The new node is inserted and filled inside one write
    // lock, so locked readers never see it half-built.
    val cell = cellsLock.write {
      val cells = cellsNode
      check(index <= cells.size() + 1) {
        "Trying to add cell to index $index outside of cells range ${cells.size()}"
      }
      val node = cells.insertObject(index)
      cellBuilder.build(node)
    }
    // Listeners are notified after the write lock is released.
    notifyNotebookChanged()
    listeners.cellCountListeners.multicaster.onCellCountChanged(CellAdded(this, cell, index))
    return cell
  }

  override fun removeCell(index: Int) {
    val removed = cellsLock.write {
      val cellsElement = cellsNode
      // An index past the end is only logged. Returning false suppresses both notifications.
      if (index >= cellsElement.size()) {
        LOG.warn("Trying to remove cell from index $index outside of cells range ${cellsElement.size()}")
        false
      }
      else {
        cellsElement.remove(index)
        true
      }
    }
    if (removed) {
      notifyNotebookChanged()
      listeners.cellCountListeners.multicaster.onCellCountChanged(CellRemoved(this, index))
    }
  }

  override fun getCell(index: Int): JupyterCell {
    val lock = cellsLock.readLock()
    lock.withLock {
      return createCell(cellsNode[index] as ObjectNode)
    }
  }

  override fun getCellOrNull(index: Int): JupyterCell? {
    val lock = cellsLock.readLock()
    lock.withLock {
      // The read lock is reentrant, so the nested getCell can take it again on the same thread.
      return if (index in 0..<cellsNode.size()) getCell(index) else null
    }
  }

  override fun cellsCount(): Int {
    val lock = cellsLock.readLock()
    lock.withLock {
      return cellsNode.size()
    }
  }

  private fun checkCellBuilder(builder: JupyterCellBuilder) {
    if (!builder.isCompatible(schema)) {
      throw JupyterNotebookException("Version of notebook cell builder $builder is incompatible with notebook version $schema")
    }
  }

  private val cellsNode: ArrayNode
    get() {
      // Looked up afresh on every access. It throws unless the schema finds the cells element and
      // that element is a JSON array.
      val cellsElement = schema.getCells(json)
      if (cellsElement != null && cellsElement.isArray)
        return cellsElement as ArrayNode
      throw JupyterNotebookException("Can't find proper cells element: $cellsElement")
    }

  private fun createCell(content: ObjectNode) = JupyterCellBase(this, content, schema.cellSchema)

  override fun setMetadata(key: String, value: JsonNode) {
    super.setMetadata(key, value)
    notifyNotebookChanged()
  }

  override fun removeMetadata(key: String) {
    super.removeMetadata(key)
    notifyNotebookChanged()
  }

  override val content: ObjectNode
    get() = json

  override fun asSource(): CharSequence {
    val builder = StringBuilder()
    // Each cell becomes its marker line followed by its escaped source, and the cells are joined
    // with "\n". For example, a code cell with no type suffix or provider header and the source
    // "x=1" gives "#%%\nx=1".
    computeCells().asSequence().flatMap { cell -> sequenceOf(getCellMarkerSource(cell).toString() + commentHeaders(cell.source)) }.joinTo(builder, "\n")
    return builder
  }

  /*
   * `#%%` headers inside a cell's source are commented out as `##%%`
   * so that they are not taken for cell markers.
   */
  private fun commentHeaders(source: CharSequence): String {
    val header = "#%%"
    val commentFirstHeader = if (source.startsWith(header)) "#$source" else source
    // Only "#%%" at the start of a line is escaped; one in the middle of a line is left alone.
    // Example: "#%%a\nb\n#%%c" becomes "##%%a\nb\n#%%c" after the prefix step. Splitting it on
    // "\n#%%" gives ["##%%a\nb", "c"], which joins back as "##%%a\nb\n##%%c".
    return commentFirstHeader.toString().split("\n$header").joinToString("\n#$header")
  }

  /**
   * A suffix from nonCodeCellTypeToSuffix wins. Otherwise a non-empty provider header is added
   * after a space. Otherwise the marker is a bare "#%%".
   */
  private fun getCellMarkerSource(cell: JupyterCell): CharSequence =
    // A cell whose type lives in its provider only (a data input cell is JSON code) is marked by the provider's header.
    "#%%${nonCodeCellTypeToSuffix[cell.cellType] ?: cell.cellTypeProvider.cellHeader?.takeIf { it.isNotEmpty() }?.let { " $it" } ?: ""}\n"

  override fun swapIdsAndOutputs(firstOrdinal: Int, secondOrdinal: Int) {
    val cells = cellsNode
    val firstNode = cells[firstOrdinal] as ObjectNode
    val secondNode = cells[secondOrdinal] as ObjectNode

    val first = createCell(firstNode)
    val second = createCell(secondNode)

    // Differing cell types are only reported; the swap below still runs.
    if (first.cellType != second.cellType) {
      Logger.getInstance(JupyterNotebookBase::class.java).error(
        "cannot swap cells with different types ${first.cellType} and ${second.cellType}")
    }

    schema.cellSchema.swapIdsAndOutputs(firstNode, secondNode)
    notifyNotebookChanged()
  }

  override fun writeJson(writer: Writer, lineSeparator: String?) {
    // Callers must hold write access.
    ThreadingAssertions.assertWriteAccess()
    /*
     * Here we:
     *  1. create a deep copy of notebook to avoid problems caused by modifications.
     *  2. create a new JupyterNotebookBase to be able to execute .beforeSave() modification
     *     without changing current model. The listeners are not notified.
     */
    val jsonDeepCopy = cellsLock.read {
      // The copy is taken under the read lock, so no insert or remove can happen while the tree is
      // traversed.
      json.deepCopy()
    }
    // The copy gets its own new listeners, so before-save conversions on it notify no one.
    val notebookDeepCopyWithNoListeners = JupyterNotebookBase(jsonDeepCopy, schema)
    // The schema's own before-save step runs first, then the converter, both on the copy. The live
    // tree is left as it was.
    schema.beforeSave(jsonDeepCopy)
    JupyterNotebookConverter.convertBeforeSave(notebookDeepCopyWithNoListeners)
    jackson.writer(JupyterPrettyPrinter.getPrettyPrinter(lineSeparator)).writeValue(writer, jsonDeepCopy)
  }

  /**
   * Jackson's DefaultPrettyPrinter keeps its nesting depth per instance, so the cached printer
   * hands out fresh copies through createInstance.
   */
  class JupyterPrettyPrinter private constructor(private val indenter: DefaultIndenter) : DefaultPrettyPrinter() {
    private constructor(lineSeparator: String) : this(DefaultIndenter(" ", lineSeparator))

    /**
     * Each nesting level is indented by one space, and lines end with the given separator.
     */
    override fun createInstance(): DefaultPrettyPrinter = JupyterPrettyPrinter(indenter).apply {
      indentArraysWith(indenter)
      indentObjectsWith(indenter)
    }

    override fun writeObjectFieldValueSeparator(g: JsonGenerator) {
      // Writes ": " where DefaultPrettyPrinter writes " : ".
      g.writeRaw(": ")
    }

    @Throws(IOException::class)
    override fun writeEndObject(g: JsonGenerator?, nrOfEntries: Int) {
      // Follows the default closing logic. It also appends the line separator after the outermost
      // object when the registry flag is on, so the file ends with a newline.
      if (!_objectIndenter.isInline) {
        --_nesting
      }
      if (nrOfEntries > 0) {
        _objectIndenter.writeIndentation(g, _nesting)
      }
      g!!.writeRaw('}')
      if (_nesting == 0 && Registry.get("jupyter.ipynb.eol.file.ending").asBoolean()) {
        g.writeRaw(indenter.eol)
      }
    }

    @Throws(IOException::class)
    override fun writeEndArray(g: JsonGenerator, nrOfValues: Int) {
      if (!_arrayIndenter.isInline) {
        --_nesting
      }
      if (nrOfValues > 0) {
        _arrayIndenter.writeIndentation(g, _nesting)
      }
      g.writeRaw(']')
    }

    companion object {
      /**
       * One printer per separator string, held by soft references so the map can be cleared under
       * memory pressure.
       */
      private val printersCache = ContainerUtil.createSoftValueMap<String, JupyterPrettyPrinter>()
      private val defaultPrinter: PrettyPrinter = JupyterPrettyPrinter(LineSeparator.LF.separatorString)

      /**
       * A null separator gets the LF default printer without a cache lookup.
       */
      fun getPrettyPrinter(lineSeparator: String? = LineSeparator.LF.separatorString): PrettyPrinter =
        if (lineSeparator == null) defaultPrinter
        else printersCache[lineSeparator] ?: JupyterPrettyPrinter(lineSeparator).also {
          printersCache[lineSeparator] = it
        }
    }

  }

  /**
   * Building every cell walks the cells array, so a notebook without a proper cells array throws
   * here.
   */
  fun checkNotebook() {
    computeCells()
  }

  fun getCellByInterval(cellPointer: NotebookIntervalPointer): JupyterCell? {
    // A pointer whose interval is gone yields null. Otherwise the interval's ordinal is used as
    // the cell index, with bounds checked.
    val interval = cellPointer.get() ?: return null
    val index = interval.ordinal
    return getCellOrNull(index)
  }

  companion object {
    private val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    /**
     * Ways to determine the notebook's language, tried in this order.
     */
    private val LANGUAGE_CANDIDATES = listOf<(JupyterNotebook) -> Language?>(
      ::getLanguageFromKernelspecLanguage,
      ::getLanguageFromLanguageInfo,
      ::getLanguageFromKernelspecName,
      ::getLanguageFromMimetype,
    )

    private fun getLanguageFromKernelspecLanguage(notebook: JupyterNotebook): Language? {
      // Returns null when there is no kernel spec or it has no language, so the next candidate is
      // tried.
      val language = notebook.kernelSpec?.language

      if (language != null) {
        return JupyterDialectProvider.provideDialectByKernelSpecLanguage(language)
      }

      return null
    }

    private fun getLanguageFromLanguageInfo(notebook: JupyterNotebook): Language? {
      // A missing language_info object means no answer from this source.
      val languageInfo = notebook.metadata.getObject("language_info") ?: return null

      // If file_extension is present, its result is returned even when it is null, and the name is
      // then never consulted. For example, ".py" is looked up as "py".
      languageInfo.getString("file_extension")?.trimStart('.')?.let { extension ->
        val fileType = FileTypeRegistry.getInstance().getFileTypeByExtension(extension) as? LanguageFileType
        return fileType?.language
      }

      // An empty name gives null. An unknown name gives Language.ANY, which the language getter
      // skips. The name is capitalized before lookup, so "python" is looked up as "Python".
      languageInfo.getString("name")?.let { name ->
        return if (name.isEmpty())
                 null
               else
                 Language.findLanguageByID(Strings.capitalize(name)) ?: Language.ANY
      }

      return null
    }

    private fun getLanguageFromKernelspecName(notebook: JupyterNotebook): Language? {
      // Falls through with null when there is no kernel spec or it has no name.
      val name = notebook.kernelSpec?.name

      if (name != null) {
        return JupyterDialectProvider.provideDialectByKernelName(name)
      }

      return null
    }

    private fun getLanguageFromMimetype(notebook: JupyterNotebook): Language? {
      // Reads language_info on its own, so it is used even when the earlier language_info
      // candidate returned null.
      val languageInfo = notebook.metadata.getObject("language_info")

      if (languageInfo != null) {
        languageInfo.getString("mimetype")?.let { mimeType ->
          return JupyterDialectProvider.provideLanguageFromMimeType(mimeType)
        }
      }

      return null
    }

    private fun promoteToJupyterPythonIfNecessary(language: Language): Language {
      return JupyterDialectProvider.provideDialect(language)
    }
  }
}
