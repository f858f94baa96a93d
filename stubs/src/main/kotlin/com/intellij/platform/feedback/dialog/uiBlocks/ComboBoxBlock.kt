// Stand-in for the host's feedback dialog block: a labelled choice among items.
package com.intellij.platform.feedback.dialog.uiBlocks

class ComboBoxBlock(val label: String, val items: List<String>, val jsonElementName: String) : FeedbackBlock {
  var columns: Int? = null
    private set

  fun setColumnSize(columns: Int): ComboBoxBlock = apply { this.columns = columns }
}
