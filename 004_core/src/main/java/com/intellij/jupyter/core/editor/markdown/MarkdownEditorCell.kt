/*
 * Attaches heading tracking and fold state to one notebook cell. Each change to the cell's source
 * starts a background job that parses the current text and stores a Heading only when the cell is
 * markdown and the first top-level parsed node is a heading. The notebook-wide MarkdownExtension
 * owns the section tree, and this class looks itself up in that tree to reach its own section. The
 * instance is disposed together with its cell.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.observables.distinct
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellExtension
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.MutableBooleanProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job
import org.intellij.markdown.IElementType
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.parser.MarkdownParser

/**
 * Represents [MarkdownExtension] for single [EditorCell]
 */
class MarkdownEditorCell(
  private val cell: EditorCell,
  private val parser: MarkdownParser,
) : EditorCellExtension, Disposable {
  /**
   * Null for non-markdown cells and for sources that do not open with a heading; written only from
   * background jobs.
   */
  val heading: ObservableMutableProperty<Heading?> = AtomicProperty<Heading?>(null).distinct()

  val sectionFolded: MutableBooleanProperty = AtomicBooleanProperty(false)

  val rendered: MutableBooleanProperty = AtomicBooleanProperty(true)

  init {
    cell.source.bind(this) {
      backgroundHeadingUpdate()
    }
    // Disposal of the cell also disposes this extension.
    Disposer.register(cell, this)
  }

  /**
   * Null when the notebook has no MarkdownExtension, the cell is absent from its tree, or the
   * cell's element is a plain cell rather than a section.
   */
  fun getSection(): NotebookStructureElement.NotebookSection? = cell.notebook
    .getExtension(MarkdownExtension::class)
    ?.structure?.get()
    ?.getElement(cell)
    as? NotebookStructureElement.NotebookSection

  fun onBeforeRemove() {
    getSection()?.unfold()
  }

  private fun getHeading(source: String): Heading? {
    if (cell.type != CellType.MARKDOWN)
      return null

    // Each call parses the whole source under a synthetic ROOT element.
    val parsedTree = parser.parse(IElementType("ROOT"), source)

    // Only the first top-level node counts: "# A\ntext" gives a heading, while "text\n# A" starts
    // with a paragraph and gives null.
    val firstNode = parsedTree.children.firstOrNull() ?: return null
    if (!isHeading(firstNode))
      return null

    // The text is the node's whole source range, not only the words after the markers.
    return Heading(getLevel(firstNode),
                   firstNode.getTextInNode(source).toString())
  }

  private fun isHeading(node: ASTNode): Boolean {
    return HEADING_TYPES.containsKey(node.type)
  }

  /**
   * HEADING_TYPES maps node types to levels; callers check isHeading first, so the error is not
   * reached from getHeading.
   */
  private fun getLevel(node: ASTNode): Int = HEADING_TYPES[node.type] ?: error("Node is not a heading")

  /**
   * Empty; the instance still serves as the parent disposable passed to bind.
   */
  override fun dispose() {
  }

  /**
   * The job reads the source when it runs, not when the change fired.
   */
  private fun backgroundHeadingUpdate(): Job = launchBackground {
    heading.set(getHeading(cell.source.get()))
  }
}
