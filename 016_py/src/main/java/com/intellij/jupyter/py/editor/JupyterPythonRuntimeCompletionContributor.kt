/*
 * Supplies completion in Jupyter Python notebook cells by asking the running kernel for matches,
 * in addition to the IDE's own contributors. The provider registered in init first collects the
 * other contributors' results. It then sends the caret's statement text, with a cursor position
 * relative to that statement, as a complete request and blocks on a latch until the reply closure
 * handles the answer. Before the first request it runs a kernel command that turns off Jedi in the
 * IPython completer, remembered through isJediDisabled. getCompletionMatches turns a kernel reply
 * into plain strings by stripping qualifiers, quotes and path prefixes.
 */
package com.intellij.jupyter.py.editor

import com.fasterxml.jackson.databind.node.ArrayNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.jetbrains.python.psi.PyLiteralExpression
import java.nio.file.InvalidPathException
import java.nio.file.Path
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionProvider
import com.intellij.codeInsight.completion.CompletionResult
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.completion.CompletionType
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.submitCodeAndWaitOutputText
import com.intellij.jupyter.core.jupyter.actions.utils.JupyterDebugger
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskPriority
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterCompleteRequestMessageBuilder
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.jupyter.core.jupyter.connections.ws.JupyterWebSocketClientClosedException
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.patterns.PlatformPatterns
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.ProcessingContext
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyStatement
import com.jetbrains.python.psi.PyUtil
import java.net.ConnectException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

open class JupyterPythonRuntimeCompletionContributor : CompletionContributor(), DumbAware {
  companion object {
    private const val JUPYTER_RUNTIME = "Jupyter Runtime"
    private const val COMPLETION_LOG_MESSAGE = "Failed to send Jupyter completion message:"
  }

  /**
   * Counts calls currently inside addCompletions. A call that finds it already above zero returns
   * without contacting the kernel, so at most one kernel request per contributor runs at a time.
   */
  private val nonFinishedRequests = AtomicInteger(0)

  // This flag is used to determine if jedi completion provider has already disabled in current jupyter context.
  var isJediDisabled: Boolean = false

  init {
    extend(CompletionType.BASIC, PlatformPatterns.psiElement(),
           object : CompletionProvider<CompletionParameters>() {
             override fun addCompletions(parameters: CompletionParameters, context: ProcessingContext, result: CompletionResultSet) {

               if (!Registry.`is`("jupyter.runtime.completion.enabled")) return

               val psiFile = parameters.originalFile
               val notebookVirtualFile = getVirtualFile(psiFile) ?: return
               val project = psiFile.project

               if (JupyterDebugger.isUnderDebugger(project, notebookVirtualFile)) return

               val session = JupyterExecutionManager.getInstance(project, notebookVirtualFile).session ?: return

               try {
                 // The increment happens before the check, so the decrement in the finally block
                 // balances it on this early return as well as on every other exit.
                 if (nonFinishedRequests.getAndIncrement() > 0) return

                 // The other contributors run first and their results go straight into result. The
                 // returned set is passed on to the reply handling together with the kernel's
                 // matches.
                 val otherResults = result.runRemainingContributors(parameters, true)
                 ProgressManager.checkCanceled()

                 val editor = parameters.getEditor()
                 val caretOffset = editor.caretModel.offset
                 val caretElement = PyUtil.findElementAtOffset(psiFile, caretOffset) ?: return
                 val caretStatement = PsiTreeUtil.getParentOfType(caretElement, PyStatement::class.java) ?: return
                 // The kernel receives only the enclosing statement's text, so the cursor is made
                 // relative to its start. A statement at offset 100 with the caret at 108 gives a
                 // cursorPos of 8.
                 val startOffset = caretStatement.textOffset

                 val ref = PsiTreeUtil.getParentOfType(caretElement, PyReferenceExpression::class.java)
                 // For a caret in "np.ar" this is "np", which getCompletionMatches later strips
                 // from each kernel match.
                 val qualifier = ref?.qualifier?.text
                 val statementText = caretStatement.text

                 val parent = caretElement.parent
                 // Bridges to the suspend calls below, blocking this completion thread until the
                 // Jedi command and the complete request both finish, while still honoring
                 // cancellation.
                 runBlockingMaybeCancellable {
                   try {
                     // Disable Jedi in the kernel once, before the first completion request
                     if (!isJediDisabled) {
                       disableJediCompletion(project, notebookVirtualFile)
                       isJediDisabled = true
                     }

                     sendCompleteRequestMessage(session, result, otherResults, statementText, caretOffset - startOffset, qualifier, parent)
                   }
                   catch (e: Throwable) {
                     // Interruptions and closed or refused connections are dropped without
                     // logging. Any other failure is logged as a warning. In either case
                     // completion ends with only the other contributors' results.
                     if (e !is InterruptedException &&
                         e !is JupyterWebSocketClientClosedException &&
                         e !is JupyterRestClientErrorResponseException &&
                         e !is ConnectException) {
                       thisLogger().warn(COMPLETION_LOG_MESSAGE, e)
                     }
                   }
                 }

               }
               finally {
                 nonFinishedRequests.decrementAndGet()
               }
             }
           }
    )
  }


  /**
   * Returning null makes the provider stop. That happens unless the PSI file is in the Jupyter
   * Python dialect and has a backed notebook virtual file.
   */
  open fun getVirtualFile(psiFile: PsiFile): BackedNotebookVirtualFile? {
    if (psiFile.language != JupyterPyDialect) {
      return null
    }
    val virtualFile = psiFile.virtualFile ?: return null
    return BackedNotebookVirtualFile.takeIfBacked(virtualFile)
  }

  suspend fun disableJediCompletion(project: Project,
                                    notebookVirtualFile: BackedNotebookVirtualFile) {
    val jediCommand = """
    # pydev_util_command

    get_ipython().Completer.use_jedi = False

    """.trimIndent()

    // Submitted at high priority and awaited, so the setting is in place before the complete
    // request is sent.
    JupyterExecutionManager.getInstance(project, notebookVirtualFile).submitCodeAndWaitOutputText(jediCommand, JupyterTaskPriority.HIGH)
  }

  fun sendCompleteRequestMessage(session: JupyterNotebookSession,
                                 result: CompletionResultSet,
                                 otherResults: Set<CompletionResult>,
                                 code: String,
                                 cursorPos: Int,
                                 qualifier: String?,
                                 parent: PsiElement) {

    val message = JupyterCompleteRequestMessageBuilder(code, cursorPos, session.sessionId.id).build()
    val replyNotifier = CountDownLatch(1)
    session.sendMessage(message,
                        JupyterPythonRuntimeCompletionContributorSendCompleteRequestMessageClosure(otherResults, qualifier, parent, replyNotifier, result))
    // Blocks until the latch is counted down; the closure built above is the only other holder of
    // the latch.
    replyNotifier.await()
  }

}

/**
 * Reduces a path-like completion to its last element. "pkg.mod" is its own file name and is kept.
 * "data/in.csv" becomes "in.csv" inside a string literal and "" elsewhere, and the caller discards
 * the empty result. A string that Path.of rejects is returned unchanged.
 */
private fun getLastFileOfPath(completion: String, insideLiteral: Boolean): String {
  return try {
    val file = Path.of(completion).fileName.toString()
    if (file == completion) file
    else if (insideLiteral) file
    else ""
  }
  catch (ex: InvalidPathException) {
    completion
  }
}

internal fun getCompletionMatches(message: JupyterMessage,
                                  qualifier: String?,
                                  parent: PsiElement): List<String>? {
  // Returns null when the reply has no "matches" array.
  val matches = message.messageContent["matches"] as? ArrayNode ?: return null
  val qLength = qualifier?.length ?: 0
  val insideLiteral = parent is PyLiteralExpression

  return matches.asSequence()
    .map { it.toString() }
    .mapNotNull {
      // toString gives each node's JSON text, so the enclosing quotes are cut off here while
      // escapes stay in place. That is why the literal check below looks for a backslash followed
      // by a quote.
      val s = it.substring(1, it.length - 1)
      var completion = s.trim()
      // IPython magic names begin with %; they are dropped from the list.
      if (completion.startsWith("%")) return@mapNotNull null

      if (qualifier != null) {
        // With qualifier "np", the match "np.array" becomes ".array" and then "array".
        if (completion.startsWith(qualifier)) completion = completion.substring(qLength)
        if (completion.startsWith(".")) completion = completion.substring(1)
      }

      if (insideLiteral) {
        // Inside a literal, a trailing escaped double quote loses two characters, so abc\" becomes
        // abc. A plain trailing ' or " loses one.
        if (completion.endsWith("\\\"")) completion = completion.dropLast(2)
        else if (completion.endsWith("'") || completion.endsWith("\"")) completion = completion.substring(0, completion.length - 1)
      }

      completion = getLastFileOfPath(completion, insideLiteral)

      if (completion.isEmpty()) null
      else completion
    }.toList()
    .distinct()
}
