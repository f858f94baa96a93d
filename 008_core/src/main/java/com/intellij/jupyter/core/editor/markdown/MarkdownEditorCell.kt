/*
 * Tracks the heading at the start of a markdown cell and uses it to fold or unfold the section of
 * the notebook that the heading opens. The heading is parsed lazily and cached until the cell
 * source changes. The section tree is rebuilt from all of the manager's cells each time a section
 * is looked up. Each cell's heading comes from that cell's own extension instance.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellExtension
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.parser.MarkdownParser

class MarkdownEditorCell(private val cell: EditorCell, private val parser: MarkdownParser) : EditorCellExtension {
  /**
   * Starts true so that the first getHeading call parses; any later source change sets it again.
   */
  private var headingDirty = true
  private var heading: Heading? = null
  /**
   * Set even when the cell opens no section, in which case fold and unfold change only this flag.
   */
  val sectionFolded: AtomicBooleanProperty = AtomicBooleanProperty(false)
  val rendered: AtomicProperty<Boolean> = AtomicProperty(true)

  init {
    // The listener only marks the cache stale, so parsing is deferred to the next getHeading call.
    cell.source.afterChange { headingDirty = true }
  }

  fun getHeading(): Heading? {
    if (headingDirty) {
      heading = getHeading(cell.source.get())
      headingDirty = false
    }

    return heading
  }

  fun fold() {
    sectionFolded.set(true)
    getSection()?.fold()
  }

  fun unfold() {
    sectionFolded.set(false)
    getSection()?.unfold()
  }

  fun getSection(): NotebookStructureElement.NotebookSection? {
    val element = getNotebookStructure().getElement(cell)
    return element as? NotebookStructureElement.NotebookSection
  }

  /**
   * Unfolds first so that the section's contents are not left folded after the cell that
   * controlled them is removed.
   */
  override fun onBeforeRemove() {
    val section = getSection()
    section?.unfold()
  }

  private fun getNotebookStructure(): NotebookStructureElement.Notebook {
    // Not cached: every call walks the full cell list, so the result reflects the current order
    // and headings.
    return NotebookStructureElement.Notebook().apply { getNotebookStructure(cell.manager.cells, 0, 0).second.forEach { addChildren(it) } }
  }

  /**
   * Returns the index of the first cell not consumed plus the elements gathered. For example, for
   * levels [H1, code, H2, code, H1], the first H1 holds code and an H2 section, and the second H1
   * starts a new top-level section.
   */
  private fun getNotebookStructure(cells: List<EditorCell>, i: Int, level: Int): Pair<Int, List<NotebookStructureElement>> {
    val elements: MutableList<NotebookStructureElement> = ArrayList()

    var pointer = i

    while (pointer < cells.size) {
      val cell = cells[pointer]
      val cellHeading = getCellHeading(cell)
      if (cellHeading == null) {
        elements.add(NotebookStructureElement.NotebookCell(cell))
        pointer++
        continue
      }

      // A heading no deeper than the current level closes this section, and the caller resumes at
      // pointer.
      if (cellHeading.level <= level) {
        return pointer to elements
      }

      val notebookStructure = getNotebookStructure(cells, pointer + 1, cellHeading.level)
      pointer = notebookStructure.first
      val section = notebookStructure.second
      elements.add(NotebookStructureElement.NotebookSection(cell).apply { section.forEach { addChildren(it) } })
    }

    return pointer to elements
  }

  private fun getCellHeading(cell: EditorCell): Heading? {
    if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
      val extension = cell.getExtension(MarkdownEditorCell::class)
      return extension?.getHeading()
    }

    return null
  }

  private fun getHeading(source: String): Heading? {
    if (cell.type != NotebookCellLines.CellType.MARKDOWN) return null

    val parsedTree = parser.parse(IElementType("ROOT"), source)
    // Only the first top-level node counts, so a heading placed after other content yields null.
    val firstNode = parsedTree.children.firstOrNull()

    return if (firstNode != null && isHeading(firstNode)) {
      Heading(getLevel(firstNode), firstNode.getTextInNode(source).toString())
    } else {
      null
    }
  }

  private fun isHeading(node: ASTNode): Boolean {
    return HEADING_TYPES.containsKey(node.type)
  }

  private fun getLevel(node: ASTNode): Int {
    // Callers must check isHeading first.
    return HEADING_TYPES[node.type] ?: throw IllegalStateException("Node is not a heading")
  }

}
