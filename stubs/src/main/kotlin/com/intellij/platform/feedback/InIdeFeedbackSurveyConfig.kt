// Stand-in for the host's configuration of an in-IDE survey: when it is offered, its notification and its dialog.
package com.intellij.platform.feedback

import com.intellij.openapi.project.Project
import com.intellij.platform.feedback.dialog.BlockBasedFeedbackDialog
import com.intellij.platform.feedback.dialog.SystemDataJsonSerializable
import com.intellij.platform.feedback.impl.notification.RequestFeedbackNotification

interface InIdeFeedbackSurveyConfig {
  val surveyId: String

  /** The last day answers are collected: a date (the plug-in's kotlinx.datetime.LocalDate; the stand-in host has no date library). */
  val lastDayOfFeedbackCollection: Comparable<*>
  val requireIdeEAP: Boolean

  fun checkIdeIsSuitable(): Boolean
  fun checkExtraConditionSatisfied(project: Project): Boolean
  fun createNotification(project: Project, forTest: Boolean): RequestFeedbackNotification
  fun createFeedbackDialog(project: Project, forTest: Boolean): BlockBasedFeedbackDialog<out SystemDataJsonSerializable>
  fun updateStateAfterNotificationShowed(project: Project)
  fun updateStateAfterDialogClosedOk(project: Project)
}
