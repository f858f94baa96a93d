/*
 * Keeps an observable tree of the notebook in which cells nest under markdown headings by level.
 * The tree is rebuilt from scratch whenever a cell is created or removed and whenever a markdown
 * cell's source changes. Each new markdown cell gets a MarkdownEditorCell sharing this extension's
 * single parser. After a creation, every section enclosing the new cell is unfolded. The extension
 * is disposed together with its notebook.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.jupyter.core.jupyter.CellType
import com.intellij.notebooks.ui.observables.distinct
import com.intellij.notebooks.visualization.EditorNotebookExtension
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellEventListener
import com.intellij.notebooks.visualization.ui.EditorNotebook
import com.intellij.openapi.Disposable
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.openapi.util.Disposer
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.parser.MarkdownParser

class MarkdownExtension(private val notebook: EditorNotebook) : EditorNotebookExtension, Disposable {
  /**
   * One parser is shared by every MarkdownEditorCell this extension creates.
   */
  private val parser = MarkdownParser(GFMFlavourDescriptor())

  val structure: ObservableMutableProperty<NotebookStructureElement.Notebook> = AtomicProperty(buildNotebookStructure()).distinct()

  init {
    notebook.addCellEventsListener(parentDisposable = this, listener = object : EditorCellEventListener {
      override fun onEditorCellEvents(events: List<EditorCellEventListener.EditorCellEvent>) {
        events.forEach {
          when (it) {
            is EditorCellEventListener.CellCreated -> {
              // The fresh tree is needed to locate the new cell's element and its ancestors.
              val notebook = buildNotebookStructure()
              structure.set(notebook)
              notebook.getElement(it.cell)?.let { cellNode ->
                var parent = cellNode.parent
                // The walk climbs to the root, unfolding every enclosing section, not just the
                // nearest one.
                while (parent != null) {
                  if (parent is NotebookStructureElement.NotebookSection) {
                    parent.unfold()
                  }
                  parent = parent.parent
                }
              }
            }

            is EditorCellEventListener.CellRemoved -> {
              structure.set(buildNotebookStructure())
            }
          }
        }
      }
    })
    Disposer.register(notebook, this)
  }

  override fun onCellCreated(cell: EditorCell) {
    if (cell.type == CellType.MARKDOWN) {
      val markdownEditorCell = MarkdownEditorCell(cell, parser)
      // Any source edit in a markdown cell rebuilds the whole tree.
      cell.source.afterChange { structure.set(buildNotebookStructure()) }
      cell.addExtension(MarkdownEditorCell::class, markdownEditorCell)
    }
  }

  override fun dispose() {
  }

  private fun buildNotebookStructure(): NotebookStructureElement.Notebook {
    val notebook = NotebookStructureElement.Notebook()
    // Level 0 at the top means a heading of any level above 0 opens a section.
    buildNotebookStructure(this.notebook.cells, 0, 0, notebook)
    return notebook
  }

  /**
   * Adds cells from startIndex into container until a heading of level at most level appears, and
   * returns the index of the first cell not consumed. For levels H1, H2, text, H1, the H2 section
   * takes the text and stops at the second H1. The H1 section stops there too, and the top level
   * then opens a new section.
   */
  private fun buildNotebookStructure(
    cells: List<EditorCell>,
    startIndex: Int,
    level: Int,
    container: NotebookStructureElement.WithChildren,
  ): Int {
    var index = startIndex

    while (index < cells.size) {
      val cell = cells[index]
      val heading = getCellHeading(cell)
      if (heading == null) {
        container.addChildren(NotebookStructureElement.NotebookCell(cell))
        index++
        continue
      }
      // A heading of equal or higher rank closes this section and is left for the caller.
      if (heading.level <= level) {
        break
      }

      val section = NotebookStructureElement.NotebookSection(cell)
      container.addChildren(section)

      // Continue after the cells the nested section consumed.
      index = buildNotebookStructure(cells, index + 1, heading.level, section)
    }
    return index
  }

  private fun getCellHeading(cell: EditorCell): Heading? {
    // A null interval also fails this check, so such a cell counts as plain.
    if (cell.intervalOrNull?.type != CellType.MARKDOWN) {
      return null
    }
    return cell.getExtension(MarkdownEditorCell::class)?.getHeading()
  }
}
