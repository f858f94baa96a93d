/*
 * Provides the Jupyter notebook editor to the IDE's file editor system, through both the blocking
 * createEditor and the suspending createFileEditor. Each path obtains a BackedNotebookVirtualFile
 * tied to a new disposable and passes it to createEditorInternal. That method builds the subclass
 * editor, ties its lifetime to the project, runs customizers, checks the PSI against the notebook
 * cells, stores lookup keys on the file and applies view-only mode. If creation throws, the
 * disposable is released and the error rethrown. disposeEditor clears the stored editor reference
 * and releases inlay progress state.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.ide.structureView.StructureViewBuilder
import com.intellij.idea.AppMode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.helper.NOTEBOOK_VIRTUAL_FILE_KEY
import com.intellij.jupyter.core.jupyter.helper.originalVirtualFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewBuilder
import com.intellij.jupyter.core.premium.jupyterFeatureAvailabilityChecker
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.fileEditor.AsyncFileEditorProvider
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.StructureViewFileEditorProvider
import com.intellij.openapi.fileEditor.impl.JComponentFileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.update.UiNotifyConnector
import java.awt.BorderLayout
import java.lang.ref.WeakReference
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jdom.Element
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

abstract class JupyterFileEditorProvider : AsyncFileEditorProvider, StructureViewFileEditorProvider, DumbAware {
  /**
   * Held on the provider rather than per editor, so every editor this provider creates shares it;
   * once it is set, later view-only editors get no panel of their own.
   */
  private var proNotificationPanel: EditorNotificationPanel? = null

  /**
   * Exceptions thrown here are caught by createEditorInternal and turned into a placeholder
   * editor, not propagated.
   */
  abstract fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    Logger.getInstance(JupyterFileEditorProvider::class.java).warn("Creating editor for file ${file.path} in blocking process")
    // The notebook file is loaded for this disposable, and registering the disposable under the
    // returned editor makes the notebook's lifetime follow the editor's.
    val disposable = Disposer.newDisposable()
    val notebookVirtualFile = BackedNotebookVirtualFile.getOrLoadForDisposable(file, disposable)
    return try {
      createEditorInternal(file, project, notebookVirtualFile).also {
        Disposer.register(it, disposable)
      }
    }
    catch (t: Throwable) {
      // No editor exists to own the disposable on failure, so it is disposed here to release the
      // loaded notebook before rethrowing.
      Disposer.dispose(disposable)
      throw t
    }
  }

  override fun getStructureViewBuilder(project: Project, file: VirtualFile): StructureViewBuilder? {
    val jupyterPsiFile = PsiManager.getInstance(project).findFile(file) ?: return null
    if (jupyterPsiFile !is JupyterFile) {
      return null
    }
    return JupyterStructureViewBuilder(jupyterPsiFile)
  }

  final override suspend fun createFileEditor(project: Project, file: VirtualFile, document: Document?,
                                              editorCoroutineScope: CoroutineScope): FileEditor {
    val disposable = Disposer.newDisposable()

    // A null document gives a null fileDoc, which never equals the non-null file, so the mismatch
    // warning is also logged whenever no document is passed.
    val fileDoc = if (document != null) FileDocumentManager.getInstance().getFile(document) else null
    if (fileDoc != file) {
      Logger.getInstance(JupyterFileEditorProvider::class.java).warn("Files is not the save for editor and document!")
    }
    // The notebook file is obtained on Dispatchers.Default, away from the EDT; building the editor
    // below switches to the EDT because it creates Swing components.
    val notebookVirtualFile = withContext(Dispatchers.Default,
                                          JupyterFileEditorProviderCreateFileEditorNotebookVirtualFileClosure(file, disposable))
    return withContext(Dispatchers.EDT) {
      try {
        createEditorInternal(file, project, notebookVirtualFile).also {
          Disposer.register(it, disposable)
        }
      }
      catch (t: Throwable) {
        Disposer.dispose(disposable)
        throw t
      }
    }
  }

  internal fun createEditorInternal(file: VirtualFile, project: Project,
                                    notebookSourceFile: BackedNotebookVirtualFile?): FileEditor {
    // Sticky lines for the Jupyter language are switched off in the global editor settings each
    // time an editor is created.
    EditorSettingsExternalizable.getInstance().setStickyLinesShownFor(JupyterLanguage.id, false)
    JupyterFeatureCollectorManager.getInstance().startLoadNotebook(file)
    val editor: JupyterFileEditor
    try {
      // A null notebookSourceFile makes `!!` throw inside this try, so it also ends in the
      // corrupted-file panel.
      editor = createJupyterFileEditor(project, notebookSourceFile!!)
    }
    catch (t: Throwable) {
      val errorComponent = JPanel(BorderLayout()).apply {
        add(JLabel(JupyterBundle.message("jupyter.corrupted.file.message"), SwingConstants.CENTER), BorderLayout.CENTER)
      }
      Logger.getInstance(JupyterFileEditorProvider::class.java).error("Jupyter editor for file ${file.path} is corrupted", t)
      // This placeholder still becomes the parent of the caller's disposable, so the loaded
      // notebook is released when the placeholder closes.
      return JComponentFileEditor(file, errorComponent)
    }
    // In notebook viewer mode the editor is not registered under the project's notebook
    // disposable.
    if (!JupyterConsoleUtil.isNotebookViewerMode(file)) {
      Disposer.register(NotebookDisposable.forProject(project), editor)
    }
    // launchEdt schedules the caret move on the EDT, so it runs after this method returns.
    if (!AppMode.isRemoteDevHost()) {
      moveCaret(editor)
    }

    for (customizer in JupyterEditorCustomizer.EP.extensionList) {
      customizer.onEditorCreated(project, editor, notebookSourceFile)
    }

    editor.editor.project?.let {
      // The check is deferred until the document is committed, so the PSI it reads matches the
      // current text.
      PsiDocumentManager.getInstance(it)?.performForCommittedDocument(editor.editor.document) {
        checkEditorAndPsi(editor.editor, notebookSourceFile.notebook)
      }
    }


    // A WeakReference keeps the file's user data from holding the editor in memory after it
    // closes.
    file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(editor.editor))
    file.putUserData(NOTEBOOK_VIRTUAL_FILE_KEY, notebookSourceFile)
    initProFeatures(editor, project)
    return editor
  }

  /**
   * In view-only mode this shows the premium panel and marks the editor as a viewer; otherwise it
   * removes any panel left from earlier and clears the viewer flag.
   */
  private fun initProFeatures(editor: JupyterFileEditor, project: Project) {
    val premiumChecker = editor.editor.jupyterFeatureAvailabilityChecker
    val isViewOnly = premiumChecker.isViewOnly()
    if (isViewOnly) {
      if (proNotificationPanel == null) {
        premiumChecker.createNotificationPanel(editor)?.let {
          updateNotificationPanel(project, editor, it)
          proNotificationPanel = it
        }
      }
    }
    else {
      if (proNotificationPanel != null) {
        FileEditorManager.getInstance(project).removeTopComponent(editor, proNotificationPanel!!)
        proNotificationPanel = null
      }
    }
    (editor.editor as EditorEx).isViewer = isViewOnly
  }

  private fun updateNotificationPanel(project: Project,
                                      editor: JupyterFileEditor, panel: EditorNotificationPanel) {
    // Top components are added only when the editor is showing; otherwise the add waits until the
    // content component is first shown.
    if (editor.editor.contentComponent.isShowing) {
      FileEditorManager.getInstance(project).addTopComponent(editor, panel)
      return
    }

    UiNotifyConnector.doWhenFirstShown(editor.editor.contentComponent) {
      if (editor.editor.isDisposed) {
        return@doWhenFirstShown
      }
      // The callback reads the field at the time it runs, so if the panel was cleared before the
      // editor was shown, nothing is added.
      if (proNotificationPanel != null) {
        FileEditorManager.getInstance(project).addTopComponent(editor, proNotificationPanel!!)
      }
    }
  }

  // Checks that the editor's PSI is a Jupyter file and that its cell intervals match the notebook cells.
  private fun checkEditorAndPsi(editor: Editor, notebook: JupyterNotebook) {
    val psiFile = (editor.project ?: error("project must be not null"))
      .let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
    if (psiFile !is JupyterFile) error("psi file must be Jupyter File, but it isn't. The actual value is: $psiFile")

    // Cell intervals are read inside a read action.
    val intervals = runReadAction { NotebookCellLines.get(editor).intervals }
    // A mismatch is only logged: for example, a notebook with 3 cells whose editor yields 2
    // intervals logs an error, and the editor stays open.
    if (notebook.cellsCount() != intervals.size) {
      Logger.getInstance(JupyterFileEditorProvider::class.java).error("size of intervals should be equal to the size of nb cells")
    }
  }

  override fun disposeEditor(editor: FileEditor) {
    super<AsyncFileEditorProvider>.disposeEditor(editor)

    // The key is cleared on the original file for every editor kind, before the TextEditor check.
    editor.file?.originalVirtualFile?.putUserData(JUPYTER_EDITOR_KEY, null)

    // Editors that are not TextEditor instances return here without releasing inlay progress
    // state.
    if (editor !is TextEditor) {
      return
    }
    val textEditor = editor

    onEditorDispose(textEditor.editor)
  }

  private fun onEditorDispose(editor: Editor) {
    // Without a project, there is no progress manager to notify.
    val project = editor.project ?: return
    JupyterInlayProgressStatusManager.getInstance(project).disposeEditor(editor)
  }

  private fun moveCaret(textEditor: JupyterFileEditor) {
    launchEdt(JupyterFileEditorProviderMoveCaretClosure(textEditor))
  }

  /**
   * Acceptance depends only on the file type; the project is not consulted.
   */
  override fun accept(project: Project, file: VirtualFile): Boolean {
    return file.fileType == JupyterFileType

  }

  override fun getEditorTypeId(): String = "jupyter-editor"

  /**
   * HIDE_DEFAULT_EDITOR keeps the plain text editor from appearing as a tab next to the notebook.
   */
  override fun getPolicy(): FileEditorPolicy = FileEditorPolicy.HIDE_DEFAULT_EDITOR

  /**
   * The stored element is ignored, so each restore starts from a fresh TextEditorState.
   */
  override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState = TextEditorState()
}
