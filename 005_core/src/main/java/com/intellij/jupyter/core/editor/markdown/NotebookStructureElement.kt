/*
 * A tree model of the notebook outline. The root Notebook holds NotebookSection nodes for heading
 * cells and NotebookCell leaves, and WithChildren keeps the ordered children together with their
 * parent links. Visibility is stored on each EditorCell's isUnfolded property, and the folded flag
 * is stored in the heading cell's MarkdownEditorCell. Setting a section's visibility cascades down
 * the tree, and getElement searches it depth-first.
 */
package com.intellij.jupyter.core.editor.markdown

import com.intellij.notebooks.visualization.ui.EditorCell

sealed interface NotebookStructureElement {
  /**
   * The parent link is kept in step by addChildren and removeChildren.
   */
  var parent: WithChildren?
  val first: EditorCell?
  val last: EditorCell?
  var isUnfolded: Boolean

  fun getElement(cell: EditorCell): NotebookStructureElement?

  class Notebook() : WithChildren() {
    // The root is always visible and has no cell of its own.
    override var isUnfolded: Boolean = true
    override val first: EditorCell?
      get() = if (_children.isEmpty()) null else _children.first().first
    override val last: EditorCell?
      get() = if (_children.isEmpty()) null else _children.last().last
  }

  /**
   * As a data class, a section's equality depends only on its heading cell.
   */
  data class NotebookSection(val cell: EditorCell) : WithChildren() {
    override var isUnfolded: Boolean
      get() = cell.isUnfolded().get()
      set(value) {
        cell.isUnfolded().set(value)
        // Children become visible only if the section is also not folded. So unfolding a parent
        // keeps a folded subsection's body hidden.
        updateChildren(cell.getExtension(MarkdownEditorCell::class)?.sectionFolded?.get() ?: false)
      }

    override val first: EditorCell?
      get() = cell
    override val last: EditorCell?
      get() = if (_children.isEmpty()) cell else _children.last().last

    override fun getElement(cell: EditorCell): NotebookStructureElement? {
      return if (cell == this.cell) this else super.getElement(cell)
    }

    fun fold() {
      // Without a MarkdownEditorCell the flag is not stored, but the children are still hidden.
      cell.getExtension(MarkdownEditorCell::class)?.sectionFolded?.set(true)
      updateChildren(true)
    }

    fun unfold() {
      cell.getExtension(MarkdownEditorCell::class)?.sectionFolded?.set(false)
      updateChildren(false)
    }

    protected fun updateChildren(isFolded: Boolean) {
      // A nested section applies this value to its own heading. Through its setter, it then passes
      // visibility on to its children, again taking its own folded flag into account.
      val unfolded = isUnfolded && !isFolded
      for (child in _children) {
        child.isUnfolded = unfolded
      }
    }
  }

  class NotebookCell(val cell: EditorCell) : NotebookStructureElement {
    override var parent: WithChildren? = null
    override var isUnfolded: Boolean
      get() = cell.isUnfolded().get()
      set(value) { cell.isUnfolded().set(value) }

    override val first: EditorCell?
      get() = cell
    override val last: EditorCell?
      get() = cell
    override fun getElement(cell: EditorCell): NotebookStructureElement? {
      return if (cell == this.cell) this else null
    }
  }

  abstract class WithChildren() : NotebookStructureElement {
    override var parent: WithChildren? = null
    protected val _children = mutableListOf<NotebookStructureElement>()
    val children: List<NotebookStructureElement>
      get() = _children.toList()
    fun isNotEmpty() = _children.isNotEmpty()
    val size: Int
      get() = _children.sumOf { 1 + if (it is WithChildren) it.size else 0 }

    fun addChildren(element: NotebookStructureElement) {
      // Detaching the element first keeps each element under a single parent.
      element.parent?.removeChildren(element)
      _children.add(element)
      element.parent = this
    }

    fun removeChildren(element: NotebookStructureElement) {
      _children.remove(element)
      element.parent = null
    }

    override fun getElement(cell: EditorCell): NotebookStructureElement? {
      // The first match in child order wins, and sections are searched recursively.
      return _children.firstNotNullOfOrNull { child ->
        child.getElement(cell)
      }
    }
  }
}
