/*
 * Builds the notebook editor for files of the Jupyter file type. createEditor unwraps the backed
 * notebook file and asks the subclass to construct the editor; if that throws, it returns a plain
 * panel with a corrupted-file message instead. A successful editor is tied to the project's
 * notebook disposable unless the file is in viewer mode. It then gets a caret move through
 * launchEdt, is passed to each customizer extension, and is recorded on the file under two
 * user-data keys. Once the document is committed, the PSI and cell intervals are checked against
 * the notebook model, and disposeEditor later clears the editor key and notifies the inlay
 * progress manager.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.fus.JupyterFeatureCollectorManager
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.helper.NOTEBOOK_VIRTUAL_FILE_KEY
import com.intellij.jupyter.core.jupyter.helper.getOriginalVirtualFile
import com.intellij.jupyter.core.jupyter.inlays.progress.JupyterInlayProgressStatusManager
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.EditorSettingsExternalizable
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorPolicy
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.fileEditor.FileEditorState
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.JComponentFileEditor
import com.intellij.openapi.fileEditor.impl.text.TextEditorState
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import java.awt.BorderLayout
import java.lang.ref.WeakReference
import javax.swing.JLabel
import javax.swing.JPanel
import org.jdom.Element
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterFile

abstract class JupyterFileEditorProvider : FileEditorProvider, DumbAware {

  /**
   * Subclasses build the concrete editor; any Throwable raised here is caught by createEditor and
   * turned into the corrupted-file placeholder.
   */
  abstract fun createJupyterFileEditor(project: Project, file: BackedNotebookVirtualFile): JupyterFileEditor

  override fun createEditor(project: Project, file: VirtualFile): FileEditor {
    // Can yield null, and the !! below then throws inside the try, so such a file also ends up
    // with the corrupted-file panel.
    val backedFile = BackedNotebookVirtualFile.takeIfBacked(file)
    // Turns off sticky lines for the Jupyter language in the application-wide editor settings,
    // each time an editor is created.
    EditorSettingsExternalizable.getInstance().setStickyLinesShownFor(JupyterLanguage.id, false)
    JupyterFeatureCollectorManager.getInstance().startLoadNotebook(file)
    val editor = try {
      createJupyterFileEditor(project, backedFile!!)
    } catch (throwable: Throwable) {
      // Returning here skips disposer registration, customizers and both user-data keys, so the
      // placeholder carries none of the notebook state.
      return JComponentFileEditor(file, JPanel(BorderLayout()).apply {
        add(JLabel(JupyterBundle.message("jupyter.corrupted.file.message"), JLabel.CENTER), BorderLayout.CENTER)
      })
    }

    if (!JupyterConsoleUtil.isNotebookViewerMode(file)) {
      // Ties the editor's lifetime to the project-level notebook disposable; the cast requires the
      // editor to implement Disposable.
      Disposer.register(NotebookDisposable.forProject(project), editor as Disposable)
    }

    moveCaret(editor)

    // Customizers run after the caret move is handed off and before the user-data keys are set,
    // and each one receives the backed file.
    for (callback in JupyterEditorCustomizer.EP.extensionList) {
      callback.onEditorCreated(project, editor, backedFile)
    }

    editor.editor.project?.let { project ->
      PsiDocumentManager.getInstance(project)?.performForCommittedDocument(editor.editor.document) {
        checkEditorAndPsi(editor.editor, backedFile.notebook)
      }
    }

    // Stored as a weak reference so the file's user data does not keep a closed editor alive;
    // disposeEditor clears this key.
    file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(editor.editor))
    file.putUserData(NOTEBOOK_VIRTUAL_FILE_KEY, backedFile)

    return editor
  }

  /**
   * Throws if the editor has no project or its PSI file is not a JupyterFile; a cell-count
   * mismatch, for example 5 notebook cells against 4 intervals, is only logged as an error.
   */
  private fun checkEditorAndPsi(editor: Editor, notebook: JupyterNotebook) {
    val project = editor.project ?: throw IllegalStateException("project must be not null")
    val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)
    if (psiFile !is JupyterFile) {
      throw IllegalStateException("psi file must be Jupyter File, but it isn't. The actual value is: $psiFile")
    }
    val intervals = runReadAction {
      NotebookCellLines.get(editor).intervals
    }
    if (notebook.cellsCount() != intervals.size) {
      Logger.getInstance(JupyterFileEditorProvider::class.java).error("size of intervals should be equal to the size of nb cells")
    }
  }

  override fun disposeEditor(editor: FileEditor): Unit {
    super.disposeEditor(editor)

    // Clears the editor reference stored by createEditor, on the file returned by
    // getOriginalVirtualFile.
    editor.file?.let { file ->
      getOriginalVirtualFile(file)?.putUserData(JUPYTER_EDITOR_KEY, null)
    }
    // Only a TextEditor exposes an Editor to pass on, so other editor kinds skip this step.
    if (editor is TextEditor) onEditorDispose(editor.editor)
  }

  private fun onEditorDispose(editor: Editor) {
    // An editor without a project has no progress manager to notify.
    val project = editor.project ?: return
    JupyterInlayProgressStatusManager.getInstance(project).disposeEditor(editor)
  }

  private fun moveCaret(textEditor: JupyterFileEditor) {
    // Hands the caret move to launchEdt as a closure instead of doing it inline during creation.
    launchEdt(JupyterFileEditorProviderMoveCaretClosure(textEditor))
  }

  override fun accept(project: Project, file: VirtualFile): Boolean {
    // Compares the file type against the JupyterFileType object; files of any other type are
    // rejected.
    return file.fileType == JupyterFileType
  }

  override fun getEditorTypeId(): String = "jupyter-editor"

  /**
   * Hides the platform's default editor for accepted files, so only this editor is shown for them.
   */
  override fun getPolicy(): FileEditorPolicy =
    FileEditorPolicy.HIDE_DEFAULT_EDITOR

  /**
   * Ignores the stored element and always returns a fresh TextEditorState.
   */
  override fun readState(sourceElement: Element, project: Project, file: VirtualFile): FileEditorState =
    TextEditorState()

}
