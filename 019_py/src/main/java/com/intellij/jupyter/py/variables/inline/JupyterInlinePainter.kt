/*
 * Draws variable values after line ends in the notebook's Jupyter editor and keeps them current.
 * The constructor subscribes to stack-frame refreshes and settings changes on one message bus
 * connection, then attaches document and caret listeners. Every path ends in addLineMarkers, which
 * on the EDT clears old inlays and runs JupyterInlineValueVisitor over the notebook's Python PSI
 * file with the latest frameValues. frameValues is replaced whenever a frame arrives, so later
 * repaints use the new scope owner and values. The document and caret listeners take this painter
 * as parent disposable and go away with it.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.settings.JUPYTER_SETTINGS_TOPIC
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.editor.settings.JupyterSettingsChangeListener
import com.intellij.jupyter.core.editor.settings.JupyterShowInlineValuesSettingMode
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterInlineDebugRenderer
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.variables.JupyterVariablesService
import com.intellij.jupyter.py.variables.PythonVariablesUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.messages.MessageBusConnection
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.jetbrains.python.codeInsight.controlflow.ScopeOwner
import com.jetbrains.python.debugger.PyStackFrame

internal class JupyterInlinePainter(private val project: Project,
                                    private val notebookFile: BackedNotebookVirtualFile) : JupyterInlineCallback,
                                                                                            PyStackFrame.PyStackFrameRefreshedListener,
                                                                                            Disposable.Default {

  /**
   * Starts with a null scope owner. frameChanged replaces the whole object rather than mutating
   * it.
   */
  private var frameValues: JupyterFrameValues = JupyterFrameValues(null)
  /**
   * Kept so that a repeated registration through updateEditor can remove the previous listener
   * first; otherwise each edit would trigger duplicate repaints.
   */
  private var documentListener: DocumentListener? = null
  private var caretListener: CaretListener? = null
  private val originalFile = notebookFile.originFile
  private val session = JupyterNotebookSession(project, notebookFile.file)
  private val settings = JupyterSettings.getInstance()
  private var connection: MessageBusConnection? = null
  /**
   * Resolved once, at construction. When it is null, every editor hook below returns early, but
   * refreshInlineValues can still paint editors found through the document.
   */
  private val jupyterEditor = JupyterHelper.getJupyterEditorByOriginalVirtualFile(originalFile)


  init {
    JupyterDebuggerInlayListener.getInstance(project).startListening()
    // The subscriptions end when the project's notebook disposable is disposed, not when this
    // painter is.
    connection = ApplicationManager.getApplication().messageBus.connect(JupyterInlineService.getDisposableTarget(project))
    connection!!.subscribe(PyStackFrame.TOPIC, this)

    // Runs after the connection is assigned, because initSettingsListener subscribes on it; with a
    // null connection, the safe call there would silently skip the subscription.
    registerInEditor()
    initSettingsListener()
    addCaretListener()
  }

  private fun addLineMarkers(editor: EditorImpl) {
    // Deferred to the EDT, so the project may be disposed by the time this runs; hence the check
    // inside.
    ApplicationManager.getApplication().invokeLater {
      if (project.isDisposed) return@invokeLater
      // Clearing comes before the licence check, so unpaid versions end with no inlays rather than
      // stale ones.
      clearInlayValues(editor)
      if (JupyterLicence.isUnpaidVersion()) return@invokeLater

      val file = PythonVariablesUtil.getPythonJupyterPsiFile(project, originalFile)

      // frameValues is read when the block runs, so a frame that arrives after scheduling but
      // before running is the one painted.
      file?.accept(JupyterInlineValueVisitor(editor, frameValues, session, settings.showInlineValuesMode, null))
    }
  }

  private fun clearInlayValues(editor: Editor) {
    // Removes after-line-end inlays of both renderer classes across the whole document, from 0 to
    // textLength.
    for (classType in listOf(InlineDebugRenderer::class.java, JupyterInlineDebugRenderer::class.java)) {
      editor.inlayModel.getAfterLineEndElementsInRange(
        0,
        editor.document.textLength,
        classType
      ).forEach { Disposer.dispose(it) }
    }
  }

  private fun registerInEditor() {
    jupyterEditor ?: return
    // Checked only here: if the setting is off now, no document listener exists until updateEditor
    // runs again.
    if (!settings.showInlineValues) return
    if (jupyterEditor !is EditorEx) return
    if (jupyterEditor !is EditorImpl) return

    val document = jupyterEditor.document

    // Remove old document listener
    documentListener?.let { document.removeDocumentListener(it) }

    // Add document listener
    documentListener = object : DocumentListener {
      override fun documentChanged(event: DocumentEvent) {
        if (project.isDisposed) return

        // Skips uncommitted documents so the visitor never walks PSI that lags the text; such an
        // edit produces no repaint from this event.
        if (!PsiDocumentManager.getInstance(project).isCommitted(event.document)) return

        // addLineMarkers schedules its own EDT work, so this read action only wraps that
        // scheduling.
        ApplicationManager.getApplication().invokeLater {
          if (project.isDisposed) return@invokeLater

          ApplicationManager.getApplication().runReadAction {
            if (project.isDisposed) return@runReadAction

            addLineMarkers(jupyterEditor)
          }
        }
      }
    }

    // Passing this painter as parent removes the listener when the painter is disposed.
    document.addDocumentListener(documentListener ?: return, this)
  }

  private fun initSettingsListener() {
    jupyterEditor ?: return

    connection?.subscribe(JUPYTER_SETTINGS_TOPIC, JupyterSettingsChangeListener { before, after ->
      if (project.isDisposed) return@JupyterSettingsChangeListener

      val modeUpdated = before.showInlineValuesMode != after.showInlineValuesMode
      // Repaints when inline values become enabled, or when their mode changes while they are
      // enabled; every other case, including switching the values off, clears the inlays.
      if (after.showInlineValues && (modeUpdated || !before.showInlineValues)) {
        // addLineMarkers needs an EditorImpl; other editor types get no repaint here.
        if (jupyterEditor !is EditorImpl) return@JupyterSettingsChangeListener

        ApplicationManager.getApplication().runReadAction {
          if (project.isDisposed) return@runReadAction
          addLineMarkers(jupyterEditor)
        }
      }
      else {
        clearInlayValues(jupyterEditor)
      }
    })
  }

  private fun addCaretListener() {
    jupyterEditor ?: return

    caretListener?.let {
      jupyterEditor.caretModel.removeCaretListener(it)
    }
    val listener = object : CaretListener {
      var prevLine: Int? = null
      override fun caretPositionChanged(event: CaretEvent) {
        if (!settings.showInlineValues) return
        // In ENTIRE_NOTEBOOK mode caret moves never repaint; other modes reach the visitor through
        // settings.showInlineValuesMode.
        if (settings.showInlineValuesMode == JupyterShowInlineValuesSettingMode.ENTIRE_NOTEBOOK) return
        if (jupyterEditor !is EditorImpl) return
        if (project.isDisposed) return

        val line = event.caret.logicalPosition.line
        if (prevLine == null || prevLine != line) {
          prevLine = line
          // Paints every editor on the document, then queues this editor once more. Each pass
          // clears its inlays before painting, so the duplicate does not stack inlays.
          refreshInlineValues()
          ApplicationManager.getApplication().runReadAction {
            if (project.isDisposed) return@runReadAction
            addLineMarkers(jupyterEditor)
          }
        }
      }
    }
    jupyterEditor.caretModel.addCaretListener(listener, this)
    caretListener = listener
  }

  /**
   * Re-runs the three constructor hooks; JupyterInlineService.updateEditor calls it for an
   * existing painter.
   */
  fun updateEditor() {
    registerInEditor()
    initSettingsListener()
    addCaretListener()
  }

  /**
   * A fresh JupyterFrameValues per frame keeps variables from an earlier scope out of the new one.
   */
  override fun frameChanged(frameVars: XValueChildrenList, scopeOwner: ScopeOwner) {
    frameValues = JupyterFrameValues(scopeOwner)
    frameValues.update(frameVars)
    refreshInlineValues()
  }

  override fun stackFrameRefreshed() {
    if (project.isDisposed) return
    val variablesService = project.service<JupyterVariablesService>()
    // With no variable list for this notebook, the current frameValues stays as it is.
    val values = variablesService.getVariablesList(notebookFile) ?: return

    ApplicationManager.getApplication().runReadAction {
      val file = PythonVariablesUtil.getPythonJupyterPsiFile(project, originalFile)
      // The frame is only updated when the notebook's PSI file is itself a ScopeOwner.
      val scopeOwner = file as? ScopeOwner ?: return@runReadAction

      frameChanged(values, scopeOwner)
    }
  }

  private fun refreshInlineValues() {
    if (!settings.showInlineValues) return
    val document = JupyterHelper.getDocumentByOriginalVirtualFile(originalFile) ?: return

    ApplicationManager.getApplication().runReadAction {
      if (project.isDisposed) return@runReadAction

      // Paints every EditorImpl open on the notebook's document, not only jupyterEditor.
      for (editor in EditorFactory.getInstance().getEditors(document)) {
        if (editor !is EditorImpl) continue
        addLineMarkers(editor)
      }
    }
  }
}
