// Stand-in for the host's block of a feedback dialog.
package com.intellij.platform.feedback.dialog.uiBlocks

interface FeedbackBlock
