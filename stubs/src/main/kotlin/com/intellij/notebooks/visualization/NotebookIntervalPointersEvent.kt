// Stand-in for the host's notice of how the cells behind the interval pointers changed: edited, inserted, removed or swapped,
// each by ordinal, in the order they happened.
package com.intellij.notebooks.visualization

data class NotebookIntervalPointersEvent(val changes: List<Change>) {
  sealed interface Change

  data class OnEdited(val ordinal: Int) : Change

  data class OnInserted(val ordinals: IntRange) : Change

  data class OnRemoved(val ordinals: IntRange) : Change

  data class OnSwapped(val firstOrdinal: Int, val secondOrdinal: Int) : Change
}
