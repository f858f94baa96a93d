/*
 * Registers the notebook feedback survey with the platform as an in-IDE survey whose rules and
 * dialog come from PycharmNotebookFeedbackSurveyConfig.
 */
package com.intellij.jupyter.py.survey

import com.intellij.platform.feedback.FeedbackSurvey
import com.intellij.platform.feedback.InIdeFeedbackSurveyType

internal class PycharmJupyterFeedbackSurvey : FeedbackSurvey() {
  override val feedbackSurveyType: InIdeFeedbackSurveyType<PycharmNotebookFeedbackSurveyConfig> =
    InIdeFeedbackSurveyType(PycharmNotebookFeedbackSurveyConfig())
}
