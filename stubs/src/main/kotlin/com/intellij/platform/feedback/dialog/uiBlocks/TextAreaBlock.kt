// Stand-in for the host's feedback dialog block: a labelled free-text answer.
package com.intellij.platform.feedback.dialog.uiBlocks

class TextAreaBlock(val label: String, val jsonElementName: String) : FeedbackBlock
