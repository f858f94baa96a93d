/*
 * A per-cell extension for Markdown cells. It re-parses the cell source whenever it changes and
 * publishes the heading found at the start of the cell through `heading`, alongside the
 * `sectionFolded` and `rendered` flags. `section` looks up this cell in the outline tree kept by
 * MarkdownExtension. It is registered as a disposable child of the cell, so it is disposed with
 * it. Before the cell is removed, its section is unfolded so that the cells under the heading are
 * not left hidden.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.ui.bind
import com.intellij.notebooks.ui.observables.distinct
import com.intellij.notebooks.visualization.NotebookCellLines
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

class MarkdownEditorCell(private val cell: EditorCell, private val parser: MarkdownParser) :
  EditorCellExtension, Disposable {

  /**
   * MarkdownExtension subscribes to changes of this property and rebuilds the whole notebook
   * structure each time it changes.
   */
  val heading: ObservableMutableProperty<Heading?> = AtomicProperty<Heading?>(null).distinct()
  val sectionFolded: MutableBooleanProperty = AtomicBooleanProperty(false)
  val rendered: MutableBooleanProperty = AtomicBooleanProperty(true)

  /**
   * This is null when there is no MarkdownExtension, when the cell is not in the tree, or when the
   * cell is only a plain NotebookCell leaf, which happens when it has no heading.
   */
  val section: NotebookStructureElement.NotebookSection?
    get() = (cell.notebook.getExtension(MarkdownExtension::class)?.structure?.get())?.getElement(cell) as? NotebookStructureElement.NotebookSection

  init {
    // Every change of the source starts a fresh parse. The binding is tied to this extension's
    // lifetime.
    cell.source.bind(this) { backgroundHeadingUpdate() }
    Disposer.register(cell, this)
  }

  override fun onBeforeRemove() {
    section?.unfold()
  }

  private fun getHeading(cellSource: String): Heading? {
    // A non-Markdown cell never has a heading.
    if (cell.type != NotebookCellLines.CellType.MARKDOWN) {
      return null
    }
    // Only the first child of the parsed root is inspected, so a heading later in the cell is
    // ignored. The heading text is the source span of that node.
    val tree = parser.parse(IElementType("ROOT"), cellSource)
    return tree.children.firstOrNull()?.let {
      if (it.isHeading()) {
        Heading(it.getLevel(), it.getTextInNode(cellSource).toString())
      }
      else null
    }
  }

  private fun ASTNode.isHeading() = HEADING_TYPES.containsKey(type)

  /**
   * This throws for non-heading nodes, so it is only called after isHeading has returned true.
   */
  private fun ASTNode.getLevel() = HEADING_TYPES[type] ?: error("Node is not a heading")

  /**
   * The job reads the current source when it runs, not the value at the moment of the change, so
   * the heading reflects the latest text.
   */
  private fun backgroundHeadingUpdate(): Job = launchBackground {
    heading.set(getHeading(cell.source.get()))
  }

  override fun dispose() {
  }
}
