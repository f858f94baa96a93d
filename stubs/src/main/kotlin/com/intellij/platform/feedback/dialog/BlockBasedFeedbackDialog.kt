// Stand-in for the host's feedback dialog built from blocks (labels, check boxes, ratings, text areas); subclasses call init().
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import javax.swing.JComponent
import javax.swing.JPanel

abstract class BlockBasedFeedbackDialog<T : SystemDataJsonSerializable>(protected val myProject: Project?, protected val myForTest: Boolean) :
  DialogWrapper(myProject) {
  protected open val myFeedbackJsonVersion: Int = 1
  protected abstract val myFeedbackReportId: String
  protected abstract val myTitle: String
  protected abstract val myBlocks: List<FeedbackBlock>
  protected abstract val mySystemInfoData: T
  protected abstract val myShowFeedbackSystemInfoDialog: () -> Unit

  override fun init() {
    title = myTitle
    super.init()
  }

  override fun createCenterPanel(): JComponent = JPanel()
}
