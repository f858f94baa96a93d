// Stand-in for the host's feedback dialog block: a labelled rating.
package com.intellij.platform.feedback.dialog.uiBlocks

class RatingBlock(val label: String, val jsonElementName: String) : FeedbackBlock
