package com.intellij.jupyter.core.jupyter.ui

import java.awt.Component
import java.awt.Container
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

/**
 * Traverse the tree of components of [this] breadth-first.
 *
 * Note that the iterator is read-only.
 */
fun Component.traverseChildrenBreadthFirst(): Iterator<Component> {
  // The receiver is returned first. Children are enqueued only when their parent is returned, so
  // tree changes made during iteration affect later items.
  class ComponentIterator(receiver: Component) : Iterator<Component> {
    private val deque = ArrayDeque<Component>()

    init {
      deque.add(receiver)
    }

    override fun hasNext(): Boolean {
      return deque.isNotEmpty()
    }

    override fun next(): Component {
      val result = deque.removeFirst()
      if (result is Container) {
        deque.addAll(result.components)
      }
      return result
    }
  }

  return ComponentIterator(this)
}

/**
 * Runs [action] on every hierarchy event where the changed component becomes displayable ([Component.isDisplayable]).
 */
fun Component.onComponentHierarchyChanged(action: (HierarchyEvent) -> Unit) {
  addHierarchyListener {
    // Runs on every transition to displayable, such as each re-add after a removal. The listener
    // is never removed.
    if ((it.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong()) != 0L && it.changed.isDisplayable) {
      action(it)
    }
  }
}

/**
 * Adds a single [action] to be run once when a component is displayable.
 */
fun Component.onComponentAddedToHierarchy(action: (HierarchyEvent) -> Unit) {
  var hierarchyListener: HierarchyListener? = null
  // The listener has to refer to itself to unregister, so it is stored in a nullable var that is
  // assigned after creation.
  hierarchyListener = HierarchyListener {
    if ((it.changeFlags and HierarchyEvent.DISPLAYABILITY_CHANGED.toLong()) != 0L && it.changed.isDisplayable) {
      action(it)
      // Removal happens only after action has run, which limits it to the first displayable event.
      hierarchyListener?.let {
        removeHierarchyListener(it)
        hierarchyListener = null
      }
    }
  }
  addHierarchyListener(hierarchyListener)
}
