/*
 * Defines the notebook survey form as a fixed list of UI blocks on the platform's block-based
 * feedback dialog with an email field. The base dialog renders myBlocks in list order. Each block
 * and checkbox carries a string id that names its answer in the report. System data is gathered
 * lazily from the current environment. The init block calls init() only after all overridden
 * properties are set.
 */
package com.intellij.jupyter.py.survey

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialogWithEmail
import com.intellij.platform.feedback.dialog.CommonFeedbackSystemData
import com.intellij.platform.feedback.dialog.showFeedbackSystemInfoDialog
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxGroupBlock
import com.intellij.platform.feedback.dialog.uiBlocks.CheckBoxItemData
import com.intellij.platform.feedback.dialog.uiBlocks.ComboBoxBlock
import com.intellij.platform.feedback.dialog.uiBlocks.FeedbackBlock
import com.intellij.platform.feedback.dialog.uiBlocks.RatingBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TextAreaBlock
import com.intellij.platform.feedback.dialog.uiBlocks.TopLabelBlock

/**
 * forTest is passed straight to the base dialog; project may be null.
 */
internal class PycharmJupyterFeedbackDialog(project: Project?,
                                            forTest: Boolean
) : BlockBasedFeedbackDialogWithEmail<CommonFeedbackSystemData>(project, forTest) {
  /**
   * Derived from the base class value plus one, so if the base version changes this one moves with
   * it.
   */
  override val myFeedbackJsonVersion: Int = super.myFeedbackJsonVersion + 1
  override val myFeedbackReportId: String = "pycharm_jupyter_feedback"
  /**
   * Computed on first access rather than at construction, so environment data is gathered only
   * when something reads it.
   */
  override val mySystemInfoData: CommonFeedbackSystemData by lazy { CommonFeedbackSystemData.getCurrentData() }
  /**
   * Reading mySystemInfoData inside the lambda triggers the lazy load only when the lambda runs.
   */
  override val myShowFeedbackSystemInfoDialog: () -> Unit = { showFeedbackSystemInfoDialog(myProject, mySystemInfoData) }
  /**
   * Title and type are fixed, unlocalized strings, unlike the bundle-resolved labels.
   */
  override val zendeskTicketTitle: String = "Pycharm Jupyter Feedback"
  override val zendeskFeedbackType: String = "Pycharm Jupyter Feedback"
  override val myTitle: String = JupyterPyBundle.message("survey.dialog.top.title")
  /**
   * Blocks appear top to bottom: a heading, a required multi-choice question with an extra
   * free-text option, a four-option duration choice widened to 20 columns, a rating and a
   * free-text explanation. The string id given to each item or block keys its answer in submitted
   * reports, so renaming one changes the report layout, while the visible text comes from the
   * bundle.
   */
  override val myBlocks: List<FeedbackBlock> = listOf(TopLabelBlock(JupyterPyBundle.message("survey.dialog.title")),
                                                      CheckBoxGroupBlock(
                                                        JupyterPyBundle.message("survey.dialog.using.for.label"), listOf(
                                                        CheckBoxItemData(
                                                          JupyterPyBundle.message("survey.dialog.using.for.label.item.explore.label"),
                                                          "using_for_explore"),
                                                        CheckBoxItemData(
                                                          JupyterPyBundle.message("survey.dialog.using.for.label.item.experiment.label"),
                                                          "using_for_experiment"),
                                                        CheckBoxItemData(
                                                          JupyterPyBundle.message("survey.dialog.using.for.label.item.prototype.label"),
                                                          "using_for_prototype"),
                                                        CheckBoxItemData(
                                                          JupyterPyBundle.message(
                                                            "survey.dialog.using.for.label.item.orchestration.label"),
                                                          "using_for_orchestration"),
                                                        CheckBoxItemData(
                                                          JupyterPyBundle.message("survey.dialog.using.for.label.item.visual.label"),
                                                          "using_for_visual"),
                                                      ), "using_for_group").addOtherTextField().requireAnswer(),
                                                      ComboBoxBlock(
                                                        JupyterPyBundle.message("survey.dialog.how.long.use.label"),
                                                        listOf(JupyterPyBundle.message("survey.dialog.how.long.use.less_mounth"),
                                                               JupyterPyBundle.message("survey.dialog.how.long.use.less_year"),
                                                               JupyterPyBundle.message("survey.dialog.how.long.use.less_2_year"),
                                                               JupyterPyBundle.message("survey.dialog.how.long.use.more_2_year")),
                                                        "how_long_use"
                                                      ).setColumnSize(20),
                                                      RatingBlock(JupyterPyBundle.message("survey.dialog.rate.label"), "rating"),
                                                      TextAreaBlock(JupyterPyBundle.message("dialog.explain.rating.label"),
                                                                    "explain_rating"))

  /**
   * Kotlin runs property initializers and init blocks in declaration order, so this call sees
   * myBlocks and the titles already built; moving it above them would build the dialog from unset
   * values.
   */
  init {
    init()
  }
}
