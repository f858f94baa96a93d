// Stand-in for the host's dialog that shows the system data sent with a feedback report.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

fun showFeedbackSystemInfoDialog(project: Project?, systemInfoData: CommonFeedbackSystemData) {
  Messages.showInfoMessage(project, "OS: ${systemInfoData.osVersion}\nJava: ${systemInfoData.javaVersion}", "System Information")
}
