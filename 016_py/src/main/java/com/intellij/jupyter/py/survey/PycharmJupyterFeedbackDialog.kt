/*
 * Defines a feedback dialog built from a fixed, ordered list of UI blocks: a heading, a required
 * multi-choice usage question with a free-text extra, a duration drop-down, a rating and a text
 * area explaining that rating. The overridden properties supply the report id, the JSON version
 * and the ticket title and type strings. All visible text comes from JupyterPyBundle. The init
 * block calls the base init() only after every property initializer above it has run.
 */
package com.intellij.jupyter.py.survey

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.CommonBlockBasedFeedbackDialogWithEmail
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData
import com.intellij.platform.feedback.dialog.uiBlocks.ComboBoxBlock
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock

internal class PycharmJupyterFeedbackDialog(project: Project?, forTest: Boolean) : CommonBlockBasedFeedbackDialogWithEmail(
  project, forTest) {
  /**
   * This is derived from the base value, so if the base class reports 3, this dialog reports 4.
   */
  override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 1

  override val myFeedbackReportId: String = "pycharm_jupyter_feedback"

  override val zendeskTicketTitle: String = "Pycharm Jupyter Feedback"

  override val zendeskFeedbackType: String = "Pycharm Jupyter Feedback"

  override val myTitle: String = JupyterPyBundle.message("survey.dialog.top.title")

  /**
   * This is evaluated once per dialog instance via run. The string ids passed to the blocks and
   * checkbox items label the collected answers, separately from the localized text shown.
   */
  override val myBlocks: List<FeedbackBlock> = run {
    val usingQuestionLabel = JupyterPyBundle.message("survey.dialog.using.for.label")
    // Five options, each pairing a localized label with its own id; the group adds a free-text
    // option later through addOtherTextField.
    val usingForList = arrayOf(
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.explore.label"), "using_for_explore"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.experiment.label"), "using_for_experiment"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.prototype.label"), "using_for_prototype"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.orchestration.label"), "using_for_orchestration"),
      CheckBoxItemData(JupyterPyBundle.message("survey.dialog.using.for.label.item.visual.label"), "using_for_visual")
    )
    val howLongQuestionLabel = JupyterPyBundle.message("survey.dialog.how.long.use.label")
    // The drop-down offers these four answers in array order.
    val howLongAnswers = arrayOf(
      JupyterPyBundle.message("survey.dialog.how.long.use.less_mounth"),
      JupyterPyBundle.message("survey.dialog.how.long.use.less_year"),
      JupyterPyBundle.message("survey.dialog.how.long.use.less_2_year"),
      JupyterPyBundle.message("survey.dialog.how.long.use.more_2_year"))

    // List order is display order. requireAnswer makes the checkbox group mandatory, and
    // setColumnSize(20) sets the combo box width in columns.
    listOf(
      TopLabelBlock(JupyterPyBundle.message("survey.dialog.title")),
      CheckBoxGroupBlock(usingQuestionLabel, usingForList.toList(), "using_for_group")
        .addOtherTextField()
        .requireAnswer(),
      ComboBoxBlock(howLongQuestionLabel, howLongAnswers.toList(), "how_long_use")
        .setColumnSize(20),
      RatingBlock(JupyterPyBundle.message("survey.dialog.rate.label"), "rating"),
      TextAreaBlock(JupyterPyBundle.message("dialog.explain.rating.label"), "explain_rating")
    )
  }

  /**
   * Kotlin runs property initializers in declaration order before this block, so myBlocks and the
   * other overrides are already assigned when init() runs.
   */
  init {
    init()
  }
}
