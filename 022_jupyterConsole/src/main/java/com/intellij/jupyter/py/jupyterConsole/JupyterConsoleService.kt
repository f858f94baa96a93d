/*
 * Links each original notebook to a console view, a temporary console notebook that holds its
 * history, and that notebook's editor, keeping them in five maps held by one shared service
 * instance. showConsoleViewContent reuses or creates the view, records the view's file, adds the
 * view's panel to the Jupyter tool window and focuses it, while createConsoleHistoryEditor creates
 * the temp notebook and fills the console-file maps. Removal, whether through
 * removeConsoleViewContent, a kernel restart or a removed tool window tab, ends in
 * removeConsoleView, which clears the view's map entries and disposes it. Bus and tool window
 * listeners keep the console tab in step with the selected notebook editor, track
 * activeNotebookFile and rename tabs. Companion functions translate between original and console
 * notebooks.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookFileRenameListener
import com.intellij.jupyter.core.editor.NotebookFileRenamedEvent
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.getRelativePathFromProjectRoot
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.impl.NonProjectFileWritingAccessProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.IdeFocusManager
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.JBColor
import com.intellij.ui.SideBorder
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.jetbrains.python.run.PythonTracebackFilter
import java.lang.ref.WeakReference
import java.nio.file.Files

/**
 * Stores the linked console Jupyter notebook and allows to create console views.
 */
@Service
class JupyterConsoleService : Disposable {
    /**
     * Written when a console view is created and whenever a console tab becomes selected in the
     * tool window; dispose leaves it as it is.
     */
    var activeNotebookFile: BackedNotebookVirtualFile? = null
    /**
     * Inverse of originalFileToConsoleFileMap; both are written together in
     * createConsoleHistoryEditor and cleared together in removeConsoleView.
     */
    private val consoleFileToOriginalFileMap = HashMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile>()
    private val originalFileToConsoleFileMap = HashMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile>()
    /**
     * Keyed by console notebook, holding the history editor created for it.
     */
    private val consoleFileToConsoleEditorMap = HashMap<BackedNotebookVirtualFile, Editor>()
    /**
     * One view per original notebook; an entry here makes showConsoleViewContent reuse the view
     * instead of creating one.
     */
    internal val originalFileToConsoleViewMap = HashMap<BackedNotebookVirtualFile, JupyterConsoleView>()
    /**
     * Keyed by the console view's own virtualFile, filled in showConsoleViewContent, so code
     * holding only that file can find the original notebook.
     */
    private val consoleExecutionVirtualFileToOriginalFileMap = HashMap<VirtualFile, BackedNotebookVirtualFile>()

    init {
        // The subscription is connected with this service as parent, so it ends when the service
        // is disposed.
        listenForFileRenameChanges()
    }

    fun getConsoleViewForNotebook(originalNotebookFile: BackedNotebookVirtualFile?): JupyterConsoleView? {
        return originalFileToConsoleViewMap[originalNotebookFile]
    }

    fun getOriginalNotebookFileByConsoleVirtualFile(virtualFile: VirtualFile): BackedNotebookVirtualFile? {
        return consoleExecutionVirtualFileToOriginalFileMap[virtualFile]
    }

    /**
     * Returns the original notebook for a linked console notebook file.
     */
    fun getOriginalNotebookFileByConsoleNotebookFile(consoleNotebookFile: BackedNotebookVirtualFile?): BackedNotebookVirtualFile? {
        return consoleFileToOriginalFileMap[consoleNotebookFile]
    }

    /**
     * Returns the console notebook for an original notebook file.
     */
    private fun getConsoleNotebookFileByOriginalNotebookFile(originalNotebookFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile? {
        return originalFileToConsoleFileMap[originalNotebookFile]
    }

    /**
     * Any notebook not recorded as a console file counts as original, including notebooks the
     * service has never seen.
     */
    private fun isOriginalNotebookFile(notebookFile: BackedNotebookVirtualFile): Boolean {
        return notebookFile !in consoleFileToOriginalFileMap
    }

    /**
     * Show console view. If a console view exists for the original notebook, it will be focused. If no console view exists,
     * it will be created.
     * @param originalNotebookFile Virtual file for the notebook linked to a console, not the console notebook.
     */
    fun showConsoleViewContent(project: Project, originalNotebookFile: BackedNotebookVirtualFile) {
        // Uses the project-relative path when one exists, e.g. "nb/a.ipynb" for a notebook under
        // the project root, and otherwise the absolute path.
        val title = originalNotebookFile.file.getRelativePathFromProjectRoot(project)?.toString() ?: originalNotebookFile.file.path
        // The title is only used when a new view is created; a reused view keeps its own title.
        val consoleView = originalFileToConsoleViewMap[originalNotebookFile] ?: createConsoleView(project, title, originalNotebookFile)
        consoleExecutionVirtualFileToOriginalFileMap[consoleView.virtualFile] = originalNotebookFile
        // createContent runs on every call, also for a reused view, adding the panel as tool
        // window content and selecting it.
        createContent(project, consoleView)
        requestFocus(consoleView)
    }

    fun showAndFocusConsoleView(project: Project, consoleView: JupyterConsoleView) {
        val jupyterToolWindow = getOrCreateJupyterToolWindow(project)

        // Selection and focus are done in the callback that show runs, so they act on the window
        // once it is visible.
        jupyterToolWindow.show {
            jupyterToolWindow.contentManager.setSelectedContent(consoleView.content)
            requestFocus(consoleView)
        }
    }

    /**
     * Map entries are removed and the view disposed before its content is removed with dispose set
     * to true; the content-removed listener then calls removeConsoleView again, where removing
     * absent keys changes nothing.
     */
    fun removeConsoleViewContent(jupyterConsoleView: JupyterConsoleView) {
        removeConsoleView(jupyterConsoleView)

        val jupyterToolWindow = getOrCreateJupyterToolWindow(jupyterConsoleView.project)

        jupyterToolWindow.contentManager.removeContent(jupyterConsoleView.content, true)
    }

    fun requestFocus(consoleView: JupyterConsoleView) {
        // The true argument forces the focus request onto the console's input editor component.
        IdeFocusManager.getGlobalInstance().requestFocus(consoleView.consoleEditor.contentComponent, true)
    }

    fun showToolwindowIfInactive(project: Project) {
        getOrCreateJupyterToolWindow(project).apply {
            // show is called only when the window is not already active.
            if (!isActive)
                show()
        }
    }

    /**
     * Creates Jupyter editor instance to store console history.
     * It's linked to the original notebook.
     */
    fun createConsoleHistoryEditor(project: Project,
                                   originalNotebookFile: BackedNotebookVirtualFile,
                                   disposable: Disposable): TextEditor {
    // A new file in the system temp directory, with the notebook file type's default extension,
    // backs each console history.
    val tempNotebookFile = Files.createTempFile("PycharmJupyterConsole", ".${JupyterFileType.defaultExtension}")
    // If the virtual file system cannot find the new file, error throws IllegalStateException and
    // nothing is registered in the maps.
    val tempFile = LocalFileSystem.getInstance().findFileByNioFile(tempNotebookFile)
                   ?: error("Can't find temp file $tempNotebookFile")

    // The console notebook starts empty and its lifetime is tied to the passed disposable.
    val consoleNotebookFile = BackedNotebookVirtualFile.createWithNotebook(tempFile,
                                                                           JupyterFileUtils.createEmptyNotebook() as JupyterNotebook,
                                                                           disposable)

    // The temp file lies outside the project, so writing to it has to be allowed explicitly
    NonProjectFileWritingAccessProvider.allowWriting(listOf(consoleNotebookFile.originFile))

    val textEditor = JupyterConsoleHistoryEditorProvider()
        .createJupyterFileEditor(project, consoleNotebookFile) as TextEditor
    // Disposing the passed disposable also disposes the history editor.
    Disposer.register(disposable, textEditor)
    // Held weakly so this user data does not keep the editor alive.
    consoleNotebookFile.file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(textEditor.editor))

    // The three entries are added only after the editor exists, so a failure above leaves the maps
    // untouched.
    consoleFileToConsoleEditorMap[consoleNotebookFile] = textEditor.editor
    consoleFileToOriginalFileMap[consoleNotebookFile] = originalNotebookFile
    originalFileToConsoleFileMap[originalNotebookFile] = consoleNotebookFile

    return textEditor
  }

    /**
     * Overload taking the original notebook; does nothing when that notebook has no console view.
     */
    private fun removeConsoleViewContent(notebookFile: BackedNotebookVirtualFile) {
        // Notebook file here is the original notebook that is linked to the console notebook.
        originalFileToConsoleViewMap[notebookFile]?.let {
            removeConsoleViewContent(it)
        }
    }

    private fun listenForFileRenameChanges() {
        ApplicationManager.getApplication().messageBus.connect(this).subscribe(NotebookFileRenameListener.NOTEBOOK_FILE_RENAMED_TOPIC, object : NotebookFileRenameListener {
            override fun fileRenamed(event: NotebookFileRenamedEvent) = handleConsoleRename(event)
        })
    }

    private fun handleConsoleRename(event: NotebookFileRenamedEvent) {
        // Prefers the new relative path and falls back to the bare new name, matching how
        // showConsoleViewContent builds titles.
        val newName = event.newRelativePath ?: event.newName
        getConsoleViewForNotebook(event.notebookVirtualFile)?.renameConsoleTab(newName)
    }

    private fun addToolWindowListeners(project: Project) {
        // Connected to this service rather than the project, so the subscription ends when the
        // service is disposed.
        project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object: FileEditorManagerListener {
            override fun selectionChanged(e: FileEditorManagerEvent) {
                val selectedEditor = e.newEditor
                if (selectedEditor !is JupyterFileEditor) return

                // Editors whose file is not a backed notebook are ignored.
                val selectedFile = BackedNotebookVirtualFile.takeIfBacked(selectedEditor.file) ?: return
                val jupyterToolWindow: ToolWindow = getOrCreateJupyterToolWindow(project)
                // Selecting a notebook editor brings its console tab to the front without opening
                // the tool window.
                if (selectedFile in originalFileToConsoleViewMap) {
                    originalFileToConsoleViewMap[selectedFile]?.content?.let {
                        jupyterToolWindow.contentManager.setSelectedContent(it)
                    }
                }
            }
        })

        // Set before the content listener is added. Both listeners are then registered only once
        // per project, on the first createContent call for that project.
        project.putUserData(TOOL_WINDOW_LISTENERS_INIT_KEY, true)

        getOrCreateJupyterToolWindow(project).contentManager.addContentManagerListener(object : ContentManagerListener {
            override fun selectionChanged(event: ContentManagerEvent) {
                // Track the notebook whose console tab got selected
                originalFileToConsoleViewMap.entries.firstOrNull { it.value.content == event.content }?.let {
                    activeNotebookFile = it.key
                }
            }
        })
    }

    private fun createContent(project: Project, consoleView: JupyterConsoleView) {
        // The flag lives on the project, not the service, because the single shared service may
        // serve several projects.
        if (project.getUserData(TOOL_WINDOW_LISTENERS_INIT_KEY) != true) {
            addToolWindowListeners(project)
        }
        val content = consoleView.showPanel()
        val jupyterToolWindow = getOrCreateJupyterToolWindow(project)
        jupyterToolWindow.contentManager.addContent(content)
        // A per-view listener is added on each call so that removing this view's tab clears its
        // state.
        jupyterToolWindow.contentManager.addContentManagerListener(JupyterConsoleContentManagerListener(consoleView))

        if (!jupyterToolWindow.isActive) {
            jupyterToolWindow.show()
        }
        jupyterToolWindow.contentManager.setSelectedContent(content)
    }

    private fun createConsoleView(project: Project,
                                  title: String,
                                  originalNotebookFile: BackedNotebookVirtualFile): JupyterConsoleView {
        // A newly created view becomes the active notebook straight away, before any tab selection
        // event.
        activeNotebookFile = originalNotebookFile
        val jupyterConsoleView = JupyterConsoleView(project, title, originalNotebookFile).apply {
            // Draws only a left border in the standard border colour.
            border = SideBorder(JBColor.border(), SideBorder.LEFT)
            // Lets Python tracebacks printed in the console be recognised by
            // PythonTracebackFilter.
            addMessageFilter(PythonTracebackFilter(project))
        }

        originalFileToConsoleViewMap[originalNotebookFile] = jupyterConsoleView

        // Each created view adds its own subscription; on a kernel restart for a notebook, that
        // notebook's console content is removed if it has a view.
        ApplicationManager.getApplication().messageBus.connect().subscribe(JupyterRestartKernelListener.TOPIC, object : JupyterRestartKernelListener {
            override fun inActionPerformed(notebookFile: BackedNotebookVirtualFile) = removeConsoleViewContent(notebookFile)
        })

        return jupyterConsoleView
    }

    private fun removeConsoleView(jupyterConsoleView: JupyterConsoleView?) {
        // Tolerates null so callers can pass a lookup result directly.
        if (jupyterConsoleView == null) return

        // Every map entry for the view is removed using the files the view itself holds, so no
        // lookup by title is needed.
        consoleExecutionVirtualFileToOriginalFileMap.remove(jupyterConsoleView.virtualFile)
        originalFileToConsoleViewMap.remove(jupyterConsoleView.originalNotebookFile)
        jupyterConsoleView.consoleNotebookFile.let {
            consoleFileToConsoleEditorMap.remove(it)
            consoleFileToOriginalFileMap.remove(it)
            originalFileToConsoleFileMap.remove(jupyterConsoleView.originalNotebookFile)
        }
        // Disposed last, after all map entries are gone.
        Disposer.dispose(jupyterConsoleView)
    }

    private inner class JupyterConsoleContentManagerListener(private val consoleView: JupyterConsoleView) : ContentManagerListener {

        override fun contentRemoved(event: ContentManagerEvent) {
            // The match is by display name against the view's title, not by content object.
            if (event.content.displayName.equals(consoleView.title)) {
                removeConsoleView(consoleView)
            }
        }
    }

    override fun dispose() {
        // Clears all five maps; views and editors are not disposed here.
        originalFileToConsoleViewMap.clear()
        consoleFileToConsoleEditorMap.clear()
        consoleExecutionVirtualFileToOriginalFileMap.clear()

        consoleFileToOriginalFileMap.clear()
        originalFileToConsoleFileMap.clear()
    }

    companion object {
        /**
         * Project user data flag checked by createContent to register tool window listeners only
         * once per project.
         */
        private val TOOL_WINDOW_LISTENERS_INIT_KEY = Key.create<Boolean>("JupyterConsole.toolWindowListenersInit")

        /**
         * Finds the original linked notebook for the console notebook or the console notebook for the linked notebook.
         * @param notebookFile either the original linked notebook or its linked console notebook.
         */
        fun findLinkedNotebook(notebookFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile? = service<JupyterConsoleService>().let {
            // For an original notebook O with console C, the result is C; for C it is O; for an
            // unknown notebook it is null unless a console was registered for it.
            if (it.isOriginalNotebookFile(notebookFile))
                it.getConsoleNotebookFileByOriginalNotebookFile(notebookFile)
            else
                it.getOriginalNotebookFileByConsoleNotebookFile(notebookFile)
        }

        /**
         * Resolve the original linked notebook for console notebooks or return the input notebook unchanged.
         */
        fun resolveRealNotebook(notebookFile: BackedNotebookVirtualFile): BackedNotebookVirtualFile = service<JupyterConsoleService>().let {
            // For console C linked to O, returns O; for O or any notebook not recorded as a
            // console, returns the input itself.
            if (it.isOriginalNotebookFile(notebookFile))
                notebookFile
            else
                it.getOriginalNotebookFileByConsoleNotebookFile(notebookFile) ?: notebookFile
        }
    }
}
