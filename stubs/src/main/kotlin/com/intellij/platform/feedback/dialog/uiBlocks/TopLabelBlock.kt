// Stand-in for the host's feedback dialog block: the label at its top.
package com.intellij.platform.feedback.dialog.uiBlocks

class TopLabelBlock(val label: String) : FeedbackBlock
