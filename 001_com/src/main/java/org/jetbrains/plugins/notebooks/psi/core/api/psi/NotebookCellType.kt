package org.jetbrains.plugins.notebooks.psi.core.api.psi

/**
 * A kind of notebook cell. Implementations hash by their own key, since instances are compared as
 * shared constants.
 */
interface NotebookCellType {
  /**
   * Must return the same value on every call for a given type.
   */
  fun getHashCode(): Int
}
