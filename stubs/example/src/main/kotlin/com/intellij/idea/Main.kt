// The stand-in host's example: starts the application with the plug-ins on the class path (their
// META-INF/plugin.xml), opens the notebook named on the command line as the host would, in the
// editor of the file editor provider that plugin.xml registers (in a window where there is a
// display), invokes the actions whose ids follow on the command line, saves, and prints the cells
// of the saved notebook. An argument "mcp:<cell id>" or "mcp:all" calls the model-context tool plugin.xml
// registers, as its server would; the setting jupyter.server ("http://127.0.0.1:8888/?token=...") is the
// notebook's configured Jupyter server; the setting jupyter.managed.mode (IPYKERNEL, JUPYTERLAB or AUTO) is the execution
// mode its managed server's settings page saves, and jupyter.password the user's answer where a server asks for a password.
// An argument "file:<path>" makes the actions after it act on that file, as
// selected in the project view, and prints its text; without a display the save dialogs take the name they suggest.
// After an action that begins to start or stop the notebook's managed server, the start waits until it has. The argument
// "import-fixes" applies the import each unresolved name's fix offers; "split" prints what the frontend got of the backend's outputs;
// "table:<cell id>" invokes the table actions on the table output of a cell that ran; "diff:<path>" shows the notebook against
// another version of it in the host's diff panel and prints the cells whose source or output the diff viewer marks. At its end
// the start closes its project as the host does.
package com.intellij.idea

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookConverter
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookSchemaFactory
import com.intellij.jupyter.core.jupyter.nbformat.JupyterStreamOutput
import com.intellij.jupyter.core.readValueWrappingError
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.jupyter.py.connections.managed.server.getManagedInfoByFile
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.mcpserver.McpCallProject
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.GraphicsEnvironment
import java.awt.Toolkit
import java.net.URI
import java.nio.file.Path
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.psi.PsiDocumentManager
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.jetbrains.python.inspections.unresolvedReference.PyUnresolvedReferencesInspection
import com.intellij.jupyter.py.editor.JupyterCellImportQuickFix
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.jupyter.tables.JupyterTableOutputDataKey
import com.intellij.jupyter.tables.JupyterTableOutputComponent
import java.awt.event.ContainerAdapter
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.python.scientific.ui.PyPlotToolWindow
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.TextDiffType
import com.intellij.jupyter.diff.util.JupyterDiffViewer
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import java.nio.file.Files

object Main {
  @JvmStatic
  fun main(args: Array<String>) {
    // With no notebook argument this start prints its usage and exits with status 2, unlike the
    // IDE's own Main, which starts without a file.
    val path = args.firstOrNull()?.let { Path.of(it).toAbsolutePath() }
               ?: run { System.err.println("usage: Main <notebook.ipynb> [action id]..."); exitProcess(2) }
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path) ?: run { System.err.println("No file $path"); exitProcess(1) }
    if (file.fileType != JupyterFileType) {
      System.err.println("${file.name} is not a Jupyter notebook (file type ${file.fileType.name})")
      exitProcess(1)
    }
    val project = ProjectImpl(path.parent)
    System.getProperty("jupyter.server")?.let { URI(it) }?.let { server ->
      val token = server.query?.split('&')?.firstOrNull { it.startsWith("token=") }?.substringAfter('=') ?: ""
      val config = JupyterConfiguredServerConfig.new("${server.scheme}://${server.authority}${server.path.ifEmpty { "/" }}", authParams = JupyterTokenAuthParams(token))
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
      JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
    }
    System.getProperty("jupyter.managed.mode")?.let { mode ->
      val settings = JupyterConnectionSettingsManager.getInstance()
      (settings.getConfigForVirtualFileOrDefault(file, project) as? JupyterManagedServerConfig)
        ?.let { settings.addOrUpdateConfig(it.copy(pythonExecutionMode = JupyterPythonExecutionMode.valueOf(mode))) }
    }
    // the user's answer to the plug-in's login dialog of a server that asks for a password
    System.getProperty("jupyter.password")?.let { password ->
      DialogWrapper.setHeadlessAnswer { panel -> passwordField(panel)?.let { it.text = password } != null }
    }
    val (toolCalls, actionIds) = args.drop(1).filter { it != "split" && !it.startsWith("table:") && !it.startsWith("diff:") }.partition { it.startsWith("mcp:") }
    var failed = false
    if (GraphicsEnvironment.isHeadless()) FileChooserFactory.setHeadlessSaver { path.parent.resolve(it).toFile() }
    SwingUtilities.invokeAndWait {
      // a notebook the plug-in can't read gets its answer ("Cannot read notebook <path>")
      val fileEditor = try { FileEditorManager.getInstance(project).openFile(file, true).firstOrNull() }
                       catch (e: IllegalStateException) { System.err.println(e.message); failed = true; return@invokeAndWait }
      if (fileEditor == null) {
        System.err.println("No registered editor accepts ${file.name}")
        failed = true
        return@invokeAndWait
      }
      if (!GraphicsEnvironment.isHeadless()) {
        JFrame(file.name).apply { contentPane.add(fileEditor.component); setSize(1280, 800); isVisible = true }
      }
      var context = SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project)
        .add(CommonDataKeys.VIRTUAL_FILE, file)
        .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(file))
        .add(PlatformCoreDataKeys.FILE_EDITOR, fileEditor)
        .add(CommonDataKeys.EDITOR, (fileEditor as? TextEditor)?.editor)
        .build()
      for (id in actionIds) {
        if (id.startsWith("file:")) { context = fileContext(project, id.removePrefix("file:")) ?: run { failed = true; return@invokeAndWait }; continue }
        if (id == "import-fixes") { importFixes(project, fileEditor); continue }
        val action = ActionManager.getInstance().getAction(id) ?: run { System.err.println("No action $id"); failed = true; return@invokeAndWait }
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        action.update(event)
        if (event.presentation.isEnabled) action.actionPerformed(event) else println("$id: not available here")
        awaitManagedServer(context)
      }
    }
    if (failed) exitProcess(1)
    for (call in toolCalls) println(callTool(project, path, call.removePrefix("mcp:").takeIf { it != "all" }))
    if ("split" in args) printSplit(project, file)
    for (other in args.filter { it.startsWith("diff:") }) printDiff(project, path, Path.of(other.removePrefix("diff:")))
    for (call in args.filter { it.startsWith("table:") }) tableActions(project, file, call.removePrefix("table:"))
    SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    printNotebook(String(file.contentsToByteArray(), Charsets.UTF_8), file.name)
    // the start ends by closing its project as the host does: the plug-in's listeners kill the notebook's execution (its session
    // and kernel end) and its managed server's run content stops the server
    ProjectManager.getInstance().closeAndDispose(project)
    if (GraphicsEnvironment.isHeadless()) exitProcess(0)
  }

  private fun passwordField(c: java.awt.Container): javax.swing.JPasswordField? =
    c.components.firstNotNullOfOrNull { it as? javax.swing.JPasswordField ?: (it as? java.awt.Container)?.let(::passwordField) }

  /** Calls the tool of the registered model-context toolsets, as the tool server does, for one cell id or (null) all cells. */
  private fun callTool(project: ProjectImpl, path: Path, cellId: String?): String {
    val (toolset, tool) = ExtensionPointName.create<McpToolset>("com.intellij.mcpServer.mcpToolset").extensionList
      .firstNotNullOf { toolset -> toolset::class.members.firstOrNull { it.findAnnotation<McpTool>() != null }?.let { toolset to it as KFunction<*> } }
    return runBlocking(McpCallProject(project)) {
      tool.callSuspendBy(mapOf(tool.parameters[0] to toolset, tool.parameters[1] to path.toString(), tool.parameters[2] to cellId)) as String
    }
  }

  private fun printNotebook(text: String, name: String) {
    val notebook = try {
      val json = jackson.readValueWrappingError<ObjectNode>(text) { "Can't read notebook json from $name" }
      JupyterNotebookBase(json, JupyterNotebookSchemaFactory.createSchema(json)).also {
        JupyterNotebookConverter.convertAfterLoading(it)
        it.checkNotebook()
      }
    }
    catch (e: RuntimeException) {
      System.err.println("Can't read $name: ${e.message}")
      exitProcess(1)
    }
    println("$name: nbformat ${notebook.version}, ${notebook.cellsCount()} cells, language ${notebook.language.id.ifEmpty { "unknown" }}")
    for ((index, cell) in notebook.computeCells().withIndex()) {
      println("[$index] ${cell.cellType}${cell.executionCount?.let { " ($it)" } ?: ""}${cell.id?.let { " id=$it" } ?: ""}")
      cell.source.lines().forEach { println("    | $it") }
      cell.attachments?.let { println("    attachments: ${it}") }
      for (output in cell.outputs?.outputs.orEmpty()) {
        val text = (output as? JupyterStreamOutput)?.let { "${it.name}: ${it.textForCopy}" } ?: output.textForCopy ?: ""
        println("    -> ${output.outputType}: ${text.trimEnd()}")
      }
    }
  }

  /** The context of a file selected in the project view, for the actions after "file:<path>"; prints the file's text. */
  private fun fileContext(project: ProjectImpl, path: String): DataContext? {
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(path).toAbsolutePath()) ?: run { System.err.println("No file $path"); return null }
    println("${file.name}:")
    String(file.contentsToByteArray(), Charsets.UTF_8).lines().forEach { println("    | $it") }
    return SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, project)
      .add(CommonDataKeys.VIRTUAL_FILE, file)
      .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(file))
      .build()
  }

  private var managedServer: JupyterServerExecution? = null

  /**
   * Waits (for at most a minute, the UI thread still handling events) while the notebook's managed server that an action began
   * to start or stop in the background is still starting or stopping, so that the next action finds it started or ended.
   */
  private fun awaitManagedServer(context: DataContext) {
    val info = context.getManagedInfoByFile() ?: return
    val current = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(info)
    val execution = (current ?: managedServer ?: return).also { managedServer = it }
    fun settled() = execution.state.isFinished || (execution.state.isStarted && current != null)
    if (settled()) return
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    thread {
      val deadline = System.currentTimeMillis() + 60_000
      while (!settled() && System.currentTimeMillis() < deadline) Thread.sleep(100)
      loop.exit()
    }
    loop.enter()
  }

  /** Applies, for each name the Python inspection finds unresolved, the import in its cell that plugin.xml's fix provider offers. */
  private fun importFixes(project: ProjectImpl, fileEditor: FileEditor) {
    val document = (fileEditor as TextEditor).editor.document
    val pyFile = PsiDocumentManager.getInstance(project).getPsiFile(document)!!.viewProvider.getPsi(JupyterPyDialect)
    val problems = PyUnresolvedReferencesInspection().checkFile(pyFile)
    val fixes = problems.sortedBy { it.psiElement.textRange.startOffset }.distinctBy { it.psiElement.text }.map { problem ->
      val fix = problem.fixes.filterIsInstance<JupyterCellImportQuickFix>().firstOrNull()
      println("${problem.psiElement.text}: ${fix?.text ?: "no import offered"}")
      problem to fix
    }
    // from the last to the first, so that each import goes where the fix found its cell
    for ((problem, fix) in fixes.reversed()) fix?.applyFix(project, problem)
  }

  /**
   * The table actions on the data frame output of a cell that ran (table:<cell id>): its table output, shown as the notebook editor
   * shows it, then the registered actions "view as image" and "open in new tab" on its table.
   */
  private fun tableActions(project: ProjectImpl, file: VirtualFile, cellId: String) {
    val notebook = BackedNotebookVirtualFile.takeBackend(file)
    val ordinal = notebook.notebook.computeCells().indexOfFirst { it.id == cellId }
    JupyterEnvironmentStore.getInstance(project).refreshEnv(notebook) // the helpers, as the variables view loads them
    SwingUtilities.invokeAndWait {
      val editor = (FileEditorManager.getInstance(project).getEditors(file).first() as TextEditor).editor as EditorImpl
      val interval = NotebookCellLines.get(editor).intervals[ordinal]
      val key = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOfOrNull { it.extract(editor, interval) }
        ?.filterIsInstance<JupyterTableOutputDataKey>()?.firstOrNull() ?: return@invokeAndWait println("table:$cellId: no table output")
      JupyterTableOutputComponent(editor).addData(editor, key, true, true, object : ContainerAdapter() {})
    }
    val tables = DSTableDataManager.getInstance(project).tables
    repeat(100) { if (tables.isEmpty()) Thread.sleep(50) }
    val table = tables.values.lastOrNull()?.dsTable ?: return
    // the registered table actions, as the table's toolbar invokes them
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(DS_TABLE_DATA_KEY, table).build()
    for (id in listOf("Jupyter.OpenDSTableAsImage", "Jupyter.OpenDSTableInNewTab")) {
      val action = ActionManager.getInstance().getAction(id)
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      action.update(event)
      if (event.presentation.isEnabledAndVisible) action.actionPerformed(event) else println("$id: not available here")
    }
    val plots = PyPlotToolWindow.getInstance(project)
    repeat(200) { if (plots.focusedFigure == null) Thread.sleep(50) }
    println("View as image: ${plots.focusedFigure?.let { "${it.image.width}x${it.image.height} image of ${it.dataType}" } ?: "no image"}")
  }

  /** Shows two versions of a notebook in the host's diff panel, as a file's revisions are, and prints what the viewer marks. */
  private fun printDiff(project: ProjectImpl, path: Path, other: Path) {
    SwingUtilities.invokeAndWait {
      val factory = DiffContentFactory.getInstance()
      val request = SimpleDiffRequest(path.fileName.toString(), factory.create(project, Files.readString(path), JupyterFileType),
                                      factory.create(project, Files.readString(other), JupyterFileType), path.fileName.toString(), other.fileName.toString())
      val panel = DiffManager.getInstance().createRequestPanel(project, project, null)
      panel.setRequest(request)
      val viewer = panel.activeViewer as? JupyterDiffViewer ?: return@invokeAndWait println("diff: ${panel.activeViewer?.javaClass?.simpleName}")
      println("diff ${path.fileName} ${other.fileName}: ${viewer.statusTextMessage}")
      val cells = NotebookCellLines.get(viewer.editor2).intervals
      for (ordinal in viewer.model.allChanges.map { change -> cells.single { change.fragment.startLine2 in it.lines }.ordinal }.distinct()) {
        println("    [$ordinal] source changed")
      }
      val inserted = TextDiffType.INSERTED.getColor(viewer.editor2)
      for (cell in NotebookCellInlayManager.get(viewer.editor2)!!.cells.filter { cell -> cell.view?.outputComponents.orEmpty().any { it.background == inserted } }) {
        println("    [${cell.interval.ordinal}] output changed")
      }
    }
  }
}
