// Stand-in for the host's part of a cell view: a tree of components, each disposed with its parent, with presentations shown below it.
package com.intellij.notebooks.visualization.ui

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.notebooks.visualization.UpdateContext
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.awt.Rectangle

abstract class EditorCellViewComponent : Disposable {
  private val _children = mutableListOf<EditorCellViewComponent>()
  val children: List<EditorCellViewComponent> get() = _children
  var parent: EditorCellViewComponent? = null
    private set

  /** The presentations shown below this component, in the order they were added. */
  val inlaysBelow: MutableList<InlayPresentation> = mutableListOf()

  fun add(child: EditorCellViewComponent) {
    _children.add(child)
    child.parent = this
    Disposer.register(this, child)
  }

  /** Takes the child out and disposes it. */
  fun remove(child: EditorCellViewComponent) {
    if (_children.remove(child)) {
      child.parent = null
      Disposer.dispose(child)
    }
  }

  abstract fun calculateBounds(): Rectangle

  open fun updateCellFolding(ctx: UpdateContext) {
    children.forEach { it.updateCellFolding(ctx) }
  }

  open fun addInlayBelow(presentation: InlayPresentation) {
    inlaysBelow.add(presentation)
  }

  open fun removeInlayBelow(presentation: InlayPresentation) {
    inlaysBelow.remove(presentation)
  }

  override fun dispose() {}
}

/** The area of the cell's lines across the editor's width. */
internal fun EditorCell.linesBounds(): Rectangle {
  val lines = interval.lines
  val top = editor.logicalPositionToXY(com.intellij.openapi.editor.LogicalPosition(lines.first, 0)).y
  return Rectangle(0, top, editor.contentComponent.width, (lines.last - lines.first + 1) * editor.lineHeight)
}
