// Stand-in for the host's feedback dialog block of check boxes, with an optional free-text "other" answer.
package com.intellij.platform.feedback.dialog.uiBlocks

class CheckBoxGroupBlock(val label: String, val items: List<CheckBoxItemData>, val jsonElementName: String) : FeedbackBlock {
  var hasOtherTextField: Boolean = false
    private set
  var isAnswerRequired: Boolean = false
    private set

  fun addOtherTextField(): CheckBoxGroupBlock = apply { hasOtherTextField = true }

  fun requireAnswer(): CheckBoxGroupBlock = apply { isAnswerRequired = true }
}
