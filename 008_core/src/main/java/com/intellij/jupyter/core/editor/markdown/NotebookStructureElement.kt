/*
 * Models a notebook as a tree for markdown sections: WithChildren nodes hold an ordered child
 * list, NotebookSection nodes are headed by a cell, and NotebookCell is a leaf for one cell. Each
 * element reports its first and last cell and finds the element owning a given cell by searching
 * depth-first. Visibility flows downward: setting a section's visibility reapplies it to its
 * children according to the section's fold flag, which is stored on the cell's markdown extension.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.ui.EditorCell

sealed interface NotebookStructureElement {
  var parent: WithChildren?

  val first: EditorCell?
  val last: EditorCell?

  var visible: Boolean

  fun getElement(cell: EditorCell): NotebookStructureElement?

  abstract class WithChildren : NotebookStructureElement {
    override var parent: WithChildren? = null

    // The `children` getter returns a copy, so a list a caller holds is not changed by later adds
    // or removes.
    protected val _children: MutableList<NotebookStructureElement> = ArrayList()
    val children: List<NotebookStructureElement>
      get() = _children.toList()

    fun isNotEmpty(): Boolean {
      return _children.isNotEmpty()
    }

    // Counts all descendants, including nested ones.
    val size: Int get() {
      // The node itself is not counted; for example, a section holding two cells and a subsection
      // with one cell gives 2 + 1 + 1 = 4.
      var sum = 0
      for (child in _children) {
        sum++;
        if (child is WithChildren) {
          sum += child.size
        }
      }
      return sum
    }

    fun addChildren(element: NotebookStructureElement) {
      // Detaching from the old parent first keeps an element in at most one child list; re-adding
      // to the same parent moves it to the end.
      element.parent?.removeChildren(element)
      _children += element
      element.parent = this
    }

    fun removeChildren(element: NotebookStructureElement) {
      // Removal matches by equality, and a NotebookSection is a data class equal to any section
      // with the same cell.
      _children -= element
      element.parent = null
    }

    override fun getElement(cell: EditorCell): NotebookStructureElement? {
      for (child in _children) {
        // `?: continue` skips children that do not contain the cell, so the first match in child
        // order wins.
        return child.getElement(cell) ?: continue
      }

      return null
    }
  }

  data class NotebookSection(val cell: EditorCell) : WithChildren() {
    override val first: EditorCell?
      get() = cell
    override val last: EditorCell?
      get() = if (_children.isNotEmpty()) {
        // Recurses into the last child, so a section ending in a nested section reports that
        // subsection's last cell.
        _children.last().last
      }
      else {
        cell
      }

    override var visible: Boolean
      get() = cell.visible.get()
      set(value) {
        cell.visible.set(value)
        // A cell without the markdown extension is treated as unfolded.
        val isFolded = cell.getExtension(MarkdownEditorCell::class)?.sectionFolded?.get() ?: false
        updateChildren(isFolded)
      }

    override fun getElement(cell: EditorCell): NotebookStructureElement? {
      return if (cell == this.cell) {
        this
      }
      else {
        super.getElement(cell)
      }
    }

    fun fold() {
      cell.getExtension(MarkdownEditorCell::class)?.sectionFolded?.set(true)
      updateChildren(true)
    }

    fun unfold() {
      cell.getExtension(MarkdownEditorCell::class)?.sectionFolded?.set(false)
      updateChildren(false)
    }

    protected fun updateChildren(isFolded: Boolean) {
      for (child in _children) {
        // Nested sections recurse through their own setter, so hiding a section hides its whole
        // subtree, while showing it restores each subsection's own fold state.
        child.visible = visible && !isFolded
      }
    }
  }

  class Notebook : WithChildren() {
    /**
     * A plain field, so setting it does not touch any child.
     */
    override var visible: Boolean = true
    override val first: EditorCell?
      get() {
        return if (_children.isNotEmpty()) {
          _children.first().first
        }
        else {
          null
        }
      }
    override val last: EditorCell?
      get() {
        return if (_children.isNotEmpty()) {
          _children.last().last
        }
        else {
          null
        }
      }
  }

  class NotebookCell(val cell: EditorCell) : NotebookStructureElement {
    override var parent: WithChildren? = null
    override val first: EditorCell?
      get() = cell
    override val last: EditorCell?
      get() = cell

    override var visible: Boolean
      get() = cell.visible.get()
      set(value) {
        cell.visible.set(value)
      }

    override fun getElement(cell: EditorCell): NotebookStructureElement? {
      return if (cell == this.cell) this else null
    }
  }
}
