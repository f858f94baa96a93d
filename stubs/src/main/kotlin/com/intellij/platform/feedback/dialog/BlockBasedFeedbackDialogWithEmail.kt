// Stand-in for the host's block-based feedback dialog whose report can carry the user's e-mail, sent as a ticket.
package com.intellij.platform.feedback.dialog

import com.intellij.openapi.project.Project

abstract class BlockBasedFeedbackDialogWithEmail<T : SystemDataJsonSerializable>(project: Project?, forTest: Boolean) :
  BlockBasedFeedbackDialog<T>(project, forTest) {
  protected abstract val zendeskTicketTitle: String
  protected abstract val zendeskFeedbackType: String
}
