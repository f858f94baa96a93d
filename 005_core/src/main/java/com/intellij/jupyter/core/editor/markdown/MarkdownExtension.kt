/*
 * Keeps an outline tree of the notebook, made of heading sections and plain cells, and exposes it
 * through `structure`. It attaches a MarkdownEditorCell to each Markdown cell created. It rebuilds
 * the tree from scratch whenever one of their headings changes, or whenever cells are created or
 * removed. After a cell is created, every enclosing section is unfolded so that the new cell is
 * visible. The tree follows cell order: a heading opens a section that takes in the cells after
 * it, up to the next heading of the same or a higher level.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.ui.observables.distinct
import com.intellij.notebooks.visualization.EditorNotebookExtension
import com.intellij.notebooks.visualization.NotebookCellLines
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
  private val parser = MarkdownParser(GFMFlavourDescriptor())

  /**
   * The initial build happens before cells carry a MarkdownEditorCell, so their headings read as
   * null at this point and the tree starts flat.
   */
  val structure: ObservableMutableProperty<NotebookStructureElement.Notebook> = AtomicProperty(buildNotebookStructure()).distinct()

  init {
    notebook.addCellEventsListener(
      this,
      object : EditorCellEventListener {
        override fun onEditorCellEvents(events: List<EditorCellEventListener.EditorCellEvent>) {
          events.forEach {
            when (it) {
              is EditorCellEventListener.CellCreated -> {
                // The tree is rebuilt once per event, not once per batch.
                val notebookStructure = buildNotebookStructure()
                structure.set(notebookStructure)
                // Unfold every section containing the new cell
                var container = notebookStructure.getElement(it.cell)?.parent
                while (container != null) {
                  (container as? NotebookStructureElement.NotebookSection)?.unfold()
                  container = container.parent
                }
              }
              is EditorCellEventListener.CellRemoved -> structure.set(buildNotebookStructure())
            }
          }
        }
      }
    )
    // This extension is disposed together with the notebook.
    Disposer.register(notebook, this)
  }

  override fun onCellCreated(cell: EditorCell) {
    if (cell.type == NotebookCellLines.CellType.MARKDOWN) {
      MarkdownEditorCell(cell, parser).apply {
        // A heading change anywhere triggers a full rebuild rather than a local patch of the tree.
        heading.afterChange {
          structure.set(buildNotebookStructure())
        }
      }.also { cell.addExtension(MarkdownEditorCell::class, it) }
    }
  }

  private fun buildNotebookStructure(): NotebookStructureElement.Notebook {
    val root = NotebookStructureElement.Notebook()
    // Starting at level 0 means that any heading level opens a top-level section.
    buildNotebookStructure(notebook.cells, 0, 0, root)
    return root
  }

  // Returns the index of the first cell that does not belong to this level.
  private fun buildNotebookStructure(cells: List<EditorCell>, start: Int, level: Int, parent: NotebookStructureElement.WithChildren): Int {
    var i = start
    while (i < cells.size) {
      val cell = cells[i]
      val heading = cell.getHeading()
      if (heading == null) {
        parent.addChildren(NotebookStructureElement.NotebookCell(cell))
        i++
      }
      else {
        if (heading.level > level) {
          val section = NotebookStructureElement.NotebookSection(cell)
          parent.addChildren(section)
          // The recursion resumes at the first cell that did not fit into the new section.
          i = buildNotebookStructure(cells, i + 1, heading.level, section)
        }
        else {
          // We hit a heading of an upper level. Return this level to lower levels and let them create new section/cell.
          break
        }
      }
    }
    return i
  }

  private fun EditorCell.getHeading(): Heading? {
    // A cell without an interval, or one that is not Markdown, counts as having no heading. So
    // does a Markdown cell without the extension or without a parsed heading.
    if (intervalOrNull?.type == NotebookCellLines.CellType.MARKDOWN) {
      getExtension(MarkdownEditorCell::class)?.heading?.get()?.let {
        return it
      }
    }
    return null
  }

  override fun dispose() {
  }
}
