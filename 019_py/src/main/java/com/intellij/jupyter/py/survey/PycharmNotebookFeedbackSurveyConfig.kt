/*
 * Configures the notebook feedback survey: which IDE and builds qualify, the extra condition read
 * from PycharmJupyterSurveyStore, and which notifications and dialog are created. Once the request
 * notification has been shown, updateStateAfterNotificationShowed marks the store so the extra
 * condition fails from then on. Confirming the dialog posts a second notification built from the
 * response strings.
 */
package com.intellij.jupyter.py.survey

import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.InIdeFeedbackSurveyConfig
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification
import com.intellij.util.PlatformUtils
import kotlinx.datetime.LocalDate

internal class PycharmNotebookFeedbackSurveyConfig : InIdeFeedbackSurveyConfig {
  override val surveyId: String = "pycharm_notebook_survey"

  override val lastDayOfFeedbackCollection: LocalDate = LocalDate(2025, 1, 1)

  /**
   * Limits the survey to EAP builds of the IDE.
   */
  override val requireIdeEAP: Boolean = true

  override fun checkIdeIsSuitable(): Boolean = PlatformUtils.isPyCharm()

  /**
   * True only after at least three notebook editor openings and before the request notification
   * has been shown.
   */
  override fun checkExtraConditionSatisfied(project: Project): Boolean = PycharmJupyterSurveyStore.instance().isCanBeShown

  /**
   * Uses the same group id string as the request notification, with the response title and
   * content.
   */
  override fun updateStateAfterDialogClosedOk(project: Project) {
    val notification = RequestFeedbackNotification(
      "Feedback In IDE",
      JupyterPyBundle.message("survey.notification.response.title"),
      JupyterPyBundle.message("survey.notification.response.content")
    )
    notification.notify(project)
  }


  override fun createFeedbackDialog(project: Project, forTest: Boolean): BlockBasedFeedbackDialog<out SystemDataJsonSerializable> =
    PycharmJupyterFeedbackDialog(project, forTest)

  override fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification {
    return RequestFeedbackNotification(
      "Feedback In IDE",
      JupyterPyBundle.message("survey.notification.request.title"),
      JupyterPyBundle.message("survey.notification.request.content")
    )
  }

  /**
   * Setting this flag makes isCanBeShown false from now on, so the request is not offered again.
   */
  override fun updateStateAfterNotificationShowed(project: Project) {
    PycharmJupyterSurveyStore.instance().isAlreadyShown = true
  }
}
