/*
 * Receives the kernel's answer to a completion request and adds its matches to the IDE's
 * completion result. The reply handler drops strings already offered by other contributors and
 * tags each new entry as runtime completion. It then releases the latch that a waiting caller
 * blocks on. Disposal waits for both the reply and the kernel's return to idle, tracked by a
 * shared atomic counter. An error status releases the latch and disposes at once.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.jupyter.core.editor.RUNTIME_COMPLETION
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterExecutionCallbackAdapter
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterExecutionState
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterStatusMessage
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyStringLiteralExpression
import com.jetbrains.python.psi.PySubscriptionExpression
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

class JupyterPythonRuntimeCompletionContributorSendCompleteRequestMessageClosure internal constructor(
  private val otherResults: Set<CompletionResult>,
  private val qualifier: String?,
  private val parent: PsiElement,
  private val replyNotifier: CountDownLatch,
  private val result: CompletionResultSet,
) : JupyterExecutionCallbackAdapter() {
  // We wait 2 responses: completion_reply and then executing -> idle, they can be in any order
  private val responsesRemains: AtomicInteger = AtomicInteger(2)

  /**
   * A null match list adds nothing, but it still releases the latch and counts as one of the two
   * awaited responses.
   */
  override fun onCompleteReply(message: JupyterMessage) {
    val otherCompletionStrings = otherResults.map { it.lookupElement.lookupString }
    val completionMatches = getCompletionMatches(message, qualifier, parent)
    if (completionMatches != null) {
      val isSubscription = parent is PySubscriptionExpression || parent is PyStringLiteralExpression && parent.parent is PySubscriptionExpression
      // A match equal to a lookup string in otherResults is dropped, so an already-offered name is
      // not duplicated. Under d[ a match starting with a quote is labelled "dict key".
      val elements = completionMatches.filterNot { otherCompletionStrings.contains(it) }.map {
        LookupElementBuilder.create(it).withTypeText(if (isSubscription && it.startsWith("'")) "dict key" else "Jupyter Runtime")
          .also { builder -> builder.putUserData(RUNTIME_COMPLETION, true) }
      }
      result.addAllElements(elements)
    }
    replyNotifier.countDown()
    responseReceived()
  }

  override fun onStatus(message: JupyterStatusMessage) {
    when (message.executionState) {
      JupyterExecutionState.STARTING, JupyterExecutionState.BUSY -> { }
      JupyterExecutionState.IDLE -> responseReceived()
      JupyterExecutionState.ERROR -> {
        replyNotifier.countDown()
        Disposer.dispose(this)
      }
    }
  }

  /**
   * The counter starts at 2, so whichever of reply and idle arrives second disposes this callback.
   */
  private fun responseReceived() {
    if (responsesRemains.decrementAndGet() == 0) Disposer.dispose(this)
  }
}
