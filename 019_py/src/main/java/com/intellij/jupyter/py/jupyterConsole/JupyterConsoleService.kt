/*
 * Keeps one Jupyter console view per backed notebook file and shows it as a tab in the project's
 * Jupyter tool window. A view is created on the first request for a notebook and reused after
 * that. Four maps link the pieces: notebook to console view, console file to notebook, temporary
 * history file to notebook, and history file to its editor. showConsoleViewContent and
 * createConsoleHistoryEditor fill these maps, and removeConsoleView clears the matching entries
 * before disposing the view. Tool window listeners are installed once per project, guarded by a
 * user-data flag that is reset when the window loses its last tab. Consoles are also closed on
 * kernel restart or when a managed server finishes or stops, and renamed when their notebook is
 * renamed.
 */
package com.intellij.jupyter.py.jupyterConsole

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.NotebookFileRenameListener
import com.intellij.jupyter.core.editor.NotebookFileRenamedEvent
import com.intellij.jupyter.core.jupyter.connections.action.JupyterRestartKernelListener
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookOfflineSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.ManagedJupyterServerNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerFinished
import com.intellij.jupyter.core.jupyter.connections.managed.state.JupyterServerStopped
import com.intellij.jupyter.core.jupyter.editor.JupyterFileEditor
import com.intellij.jupyter.core.jupyter.helper.JUPYTER_EDITOR_KEY
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.helper.getRelativePathFromProjectRoot
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.server.ui.getOrCreateJupyterToolWindow
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.Service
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
import com.intellij.ui.JBColor
import com.intellij.ui.SideBorder
import com.intellij.ui.content.ContentManagerEvent
import com.intellij.ui.content.ContentManagerListener
import com.jetbrains.python.run.PythonTracebackFilter
import java.lang.ref.WeakReference
import java.nio.file.Files

@Service
class JupyterConsoleService : Disposable {

    /**
     * Set to the notebook each time a new console view is created; neither removal nor dispose
     * resets it.
     */
    var lastNotebookVirtualFile: BackedNotebookVirtualFile? = null

    /**
     * Keyed by the real notebook file; an entry lives from createConsoleView until
     * removeConsoleView or dispose.
     */
    private val consoles: MutableMap<BackedNotebookVirtualFile, JupyterConsoleView> = HashMap()
    /**
     * Keyed by the temporary history file made in createConsoleHistoryEditor, holding that file's
     * text editor.
     */
    val consoleEditors: MutableMap<BackedNotebookVirtualFile, Editor> = HashMap()
    /**
     * Maps a console view's own virtual file back to the notebook it serves, for
     * getRealVirtualFileByConsoleFile.
     */
    private val consoleFileToRealVirtualFile: MutableMap<VirtualFile, BackedNotebookVirtualFile> = HashMap()

    // console history file -> real notebook virtual file
    val realVirtualFiles: MutableMap<BackedNotebookVirtualFile, BackedNotebookVirtualFile> = HashMap()

    init {
        // The rename subscription uses an application bus connection that is registered with this
        // service, so it ends when the service is disposed.
        listenForFileRenameChanges()
    }

    fun getConsoleView(notebookFile: BackedNotebookVirtualFile?): JupyterConsoleView? {
        // Only non-null notebooks are stored as keys, so a null argument yields null.
        return consoles[notebookFile]
    }

    fun showConsoleViewContent(project: Project, notebookFile: BackedNotebookVirtualFile) {
        // The tab title is the path relative to the project root, or the file's full path when no
        // relative path is found.
        val relativePath = notebookFile.file.getRelativePathFromProjectRoot(project)?.toString()
                           ?: notebookFile.file.path
        val consoleView = consoles[notebookFile]
                          ?: createConsoleView(project, relativePath, notebookFile)

        // Runs on every call, so the console file maps to this notebook even when the view is
        // reused.
        consoleFileToRealVirtualFile[consoleView.virtualFile] = notebookFile

        createContent(project, consoleView)
        requestFocus(consoleView)
    }

    fun showAndFocusConsoleView(project: Project, consoleView: JupyterConsoleView) {
        val toolWindow = project.getOrCreateJupyterToolWindow()
        // Selecting and focusing inside the show callback makes them happen after the window is
        // shown.
        toolWindow.show {
            val content = consoleView.content
            toolWindow.contentManager.setSelectedContent(content)
            requestFocus(consoleView)
        }
    }

    /**
     * closing console: remove content from tool window
     */
    fun removeConsoleViewContent(consoleView: JupyterConsoleView) {
        val project = consoleView.project

        // The maps are cleared and the view disposed before its tab is removed; the true flag also
        // disposes the tab content.
        removeConsoleView(consoleView)

        val toolWindow = project.getOrCreateJupyterToolWindow()
        toolWindow.contentManager.removeContent(consoleView.content, true)
    }

    fun requestFocus(consoleView: JupyterConsoleView) {
        // The true argument forces the focus request.
        IdeFocusManager.getGlobalInstance().requestFocus(consoleView.consoleEditor.contentComponent, true)
    }

    fun showToolwindowIfInactive(project: Project) {
        val toolWindow = project.getOrCreateJupyterToolWindow()
        if (!toolWindow.isActive) {
            toolWindow.show()
        }
    }

    fun getRealVirtualFileByConsoleFile(virtualFile: VirtualFile): BackedNotebookVirtualFile? {
        return consoleFileToRealVirtualFile[virtualFile]
    }

    fun createConsoleHistoryEditor(project: Project, notebookFile: BackedNotebookVirtualFile, disposable: Disposable): TextEditor {
        // The history lives in a new temp file with the Jupyter default extension, wrapped as a
        // backed notebook holding an empty notebook whose lifetime is tied to the given
        // disposable. The method throws if the file system cannot find the temp file.
        val tempFile = Files.createTempFile("PycharmJupyterConsole", JupyterFileType.defaultExtension)
        val tempVirtualFile = LocalFileSystem.getInstance().findFileByNioFile(tempFile)
                              ?: error("Can't find temp file $tempFile")
        val backedFile = BackedNotebookVirtualFile.createWithNotebook(tempVirtualFile, JupyterFileUtils.createEmptyNotebook() as JupyterNotebook, disposable)

        // The temp file lies outside the project, so writes to it are allowed explicitly.
        NonProjectFileWritingAccessProvider.allowWriting(listOf(backedFile.originFile))

        // Links the history file to the notebook it belongs to; removeConsoleView removes this
        // entry and the editor entry.
        realVirtualFiles[backedFile] = notebookFile

        val fileEditor = JupyterConsoleHistoryEditorProvider().createJupyterFileEditor(project, backedFile) as TextEditor
        // A weak reference, so this user data does not keep the editor alive.
        backedFile.file.putUserData(JUPYTER_EDITOR_KEY, WeakReference(fileEditor.editor))

        consoleEditors[backedFile] = fileEditor.editor

        return fileEditor
    }

    private fun removeConsoleViewContent(notebookFile: BackedNotebookVirtualFile) {
        // Does nothing when the notebook has no console.
        consoles[notebookFile]?.also(::removeConsoleViewContent)
    }

    private fun listenForFileRenameChanges() {
        val connection = ApplicationManager.getApplication().messageBus.connect()
        connection.subscribe(NotebookFileRenameListener.NOTEBOOK_FILE_RENAMED_TOPIC, object : NotebookFileRenameListener {
            override fun fileRenamed(event: NotebookFileRenamedEvent) {
                handleConsoleRename(event)
            }
        })
        Disposer.register(this, connection)
    }

    private fun handleConsoleRename(event: NotebookFileRenamedEvent) {
        // Uses the new relative path when there is one, else the new name; a notebook without a
        // console is ignored.
        val displayPath = event.newRelativePath ?: event.newName
        val consoleView = getConsoleView(event.notebookVirtualFile)
        consoleView?.renameConsoleTab(displayPath)
    }

    private fun addToolWindowListeners(project: Project) {
        // The connection is bound to this service. When a Jupyter editor for a notebook with a
        // console becomes selected, that console's tab is selected too.
        val connection = project.messageBus.connect(this)
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun selectionChanged(event: FileEditorManagerEvent) {
                val jupyterFileEditor = event.newEditor as? JupyterFileEditor ?: return
                val newlySelectedFile = BackedNotebookVirtualFile.takeIfBacked(jupyterFileEditor.file) ?: return
                val toolWindow = project.getOrCreateJupyterToolWindow()
                if (consoles.containsKey(newlySelectedFile)) {
                    consoles[newlySelectedFile]?.content?.let {
                        toolWindow.contentManager.setSelectedContent(it)
                    }
                }
            }
        })

        // Marks the project so createContent does not install these listeners again.
        project.putUserData(TOOL_WINDOW_LISTENERS_INIT_KEY, true)

        project.getOrCreateJupyterToolWindow().contentManager.addContentManagerListener(object : ContentManagerListener {
            override fun contentRemoved(event: ContentManagerEvent) {
                val toolWindow = project.getOrCreateJupyterToolWindow()
                // When the last tab closes, the tool window is removed and the flag cleared. The
                // next createContent then installs listeners on the newly created window.
                if (toolWindow.contentManager.contentCount == 0) {
                    toolWindow.remove()
                    project.putUserData(TOOL_WINDOW_LISTENERS_INIT_KEY, null)
                }
            }
        })
    }

    private fun createContent(project: Project, consoleView: JupyterConsoleView) {
        // Listeners are installed lazily, the first time any console tab is added for the project.
        if (project.getUserData(TOOL_WINDOW_LISTENERS_INIT_KEY) != true) {
            addToolWindowListeners(project)
        }

        val content = consoleView.showPanel()
        val toolWindow = project.getOrCreateJupyterToolWindow()
        toolWindow.contentManager.addContent(content)

        // Adds a listener per added tab, which removes this view from the maps when its tab
        // closes.
        toolWindow.contentManager.addContentManagerListener(JupyterConsoleContentManagerListener(consoleView))
        if (!toolWindow.isActive) {
            toolWindow.show()
        }
        toolWindow.contentManager.setSelectedContent(content)
    }

    private fun createConsoleView(
        project: Project,
        title: String,
        notebookFile: BackedNotebookVirtualFile
    ): JupyterConsoleView {
        lastNotebookVirtualFile = notebookFile

        // The view is stored before the listeners below are set up, so their handlers can find it
        // in the map.
        val newConsoleView = JupyterConsoleView(project, title, notebookFile)
        consoles[notebookFile] = newConsoleView

        addServerStateListener(project, notebookFile)

        // Each new view adds another application-wide restart subscription. The handler closes the
        // console of whichever notebook was restarted, if it has one.
        ApplicationManager.getApplication().messageBus.connect().subscribe(
            JupyterRestartKernelListener.TOPIC,
            JupyterRestartKernelListener { nf -> removeConsoleViewContent(nf) }
        )

        newConsoleView.border = SideBorder(JBColor.border(), 1)
        // Adds PythonTracebackFilter as a message filter on the console output.
        newConsoleView.addMessageFilter(PythonTracebackFilter(project))

        return consoles[notebookFile]!!
    }

    private fun removeConsoleView(consoleView: JupyterConsoleView?) {
        // Removes by three keys: the console file, the real notebook and the temp history file.
        if (consoleView == null) return

        consoleFileToRealVirtualFile.remove(consoleView.virtualFile)

        consoles.remove(consoleView.realNotebookVirtualFile)

        val tempVirtualFile = consoleView.tempNotebookVirtualFile

        realVirtualFiles.remove(tempVirtualFile)
        consoleEditors.remove(tempVirtualFile)

        Disposer.dispose(consoleView)
    }

    private fun addServerStateListener(project: Project, file: BackedNotebookVirtualFile) {
        // Only managed-server runtimes get a listener; session and offline settings, or no
        // runtime, add nothing.
        val runtime = JupyterRuntimeService.getInstance(project).getRuntime(file.file) ?: return
        when (runtime) {
            is JupyterNotebookSessionSettings -> {}

            is ManagedJupyterServerNotebookSessionSettings -> {
                runtime.jupyterServerExecution.addStateListener {
                    if (it !is JupyterServerFinished && it !is JupyterServerStopped) return@addStateListener
                    // The console is looked up when the event arrives, so a console already closed
                    // is skipped. Removal is deferred with invokeLater to the EDT under the
                    // default modality.
                    consoles[file]?.also { state ->
                        ApplicationManager.getApplication().invokeLater({
                            removeConsoleViewContent(state)
                        }, ModalityState.defaultModalityState())
                    }
                }
            }

            is JupyterNotebookOfflineSettings -> {}
        }
    }

    override fun dispose() {
        // Only the maps are cleared; the rename connection is ended through its registration with
        // this service.
        consoles.clear()
        consoleEditors.clear()

        consoleFileToRealVirtualFile.clear()

        realVirtualFiles.clear()
    }

    private inner class JupyterConsoleContentManagerListener(private val consoleView: JupyterConsoleView) : ContentManagerListener {
        override fun contentRemoved(event: ContentManagerEvent) {
            // Matches by display name, so a removed tab whose name equals this view's title also
            // removes this view.
            if (event.content.displayName == consoleView.title) {
                removeConsoleView(consoleView)
            }
        }
    }

    companion object {
        /**
         * Per-project flag recording that the tool window listeners have been installed.
         */
        private val TOOL_WINDOW_LISTENERS_INIT_KEY = Key.create<Boolean>("JupyterConsole.toolWindowListenersInit")
    }
}
