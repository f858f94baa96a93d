// Stand-in for the host's highlighting of UI in lessons: the stand-in host draws no highlights.
package training.ui

object LearningUiHighlightingManager {
  class HighlightingOptions {
    var usePulsation: Boolean = false
    var highlightBorder: Boolean = false
  }

  fun clearHighlights() {}
}
