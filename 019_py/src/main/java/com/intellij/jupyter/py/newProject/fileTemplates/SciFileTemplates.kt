package com.intellij.jupyter.py.newProject.fileTemplates

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiManager
import com.intellij.util.FileName
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import com.jetbrains.python.run.PyRunConfigurationFactory
import com.jetbrains.python.run.PythonRunConfiguration
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

/**
 * Sometimes it is handy to wave a magic wand: we need to create a file, basically, take a text and create a file out of it.
 * you can add this file and use [createFileByTemplate] to a template group, it would create a file with [fileName] containing [getData]
 *
 * If template may be executed, such as "main.py" it could be used as run configuration. This is the case for
 * [SCI_PYTHON_FILE_TEMPLATE]
 *
 * NB: template data is loaded from resources in the package of this class.
 */
@ApiStatus.Internal
enum class SciFileTemplates(
  val fileName: FileName,
  private val mayBeUsedInRunConfiguration: Boolean,
) {
  DATASPELL_NOTEBOOK_TEMPLATE(FileName("simple.ipynb"), false),
  PYCHARM_NOTEBOOK_TEMPLATE(FileName("sample.ipynb"), false),
  SCI_PYTHON_FILE_TEMPLATE(FileName("main.py"), true);


  @RequiresBackgroundThread
  fun getData(): ByteArray {
    // Resource path mirrors this class's package, e.g. package a.b and "main.py" give
    // "a/b/main.py". A missing resource throws instead of returning empty data.
    return SciFileTemplates::class.java.classLoader
      .getResourceAsStream(SciFileTemplates::class.java.`package`.name.replace('.', '/') + "/" + fileName.value)?.use { it.readAllBytes() }
    ?: error("No file $fileName: broken installation?")
  }

  suspend fun createFileByTemplate(baseDir: VirtualFile, module: Module): Pair<VirtualFile, PythonRunConfiguration?> {
    // getData requires a background thread, so the resource is read on IO before switching to EDT.
    val dataToWrite = withContext(Dispatchers.IO + CoroutineName("Read data $fileName")) {
      getData()
    }
    // Assigned inside the write action and read once it has finished; stays null for templates not
    // usable in run configurations.
    var res: PythonRunConfiguration? = null
    return withContext(Dispatchers.EDT + CoroutineName("Create $fileName")) {
      val vf = edtWriteAction {
        val file = baseDir.createChildData(this, fileName.value)
        VirtualFileUtil.writeBytes(file, dataToWrite)
        if (mayBeUsedInRunConfiguration) {
          // createRunConfiguration requires EDT and the write lock, which is why it runs inside
          // this action.
          res = createRunConfiguration(file, module)
        }
        file
      }
      writeIntentReadAction {
        // Synchronous recursive refresh so the new file is visible before the PSI lookup.
        baseDir.refresh(false, true)
      }

      // PSI lookup runs under a read action off EDT; a null result just skips navigation.
      val psiFile = withContext(Dispatchers.IO) {
        readAction {
          PsiManager.getInstance(module.project).findFile(vf)
        }
      }

      writeIntentReadAction {
        psiFile?.navigate(true)
      }
      vf to res
    }
  }

  @RequiresEdt
  @RequiresWriteLock
  private fun createRunConfiguration(pyFile: VirtualFile, module: Module): PythonRunConfiguration {
    val configuration = PyRunConfigurationFactory.getInstance().createPythonScriptRunConfiguration(module, pyFile.path) as PythonRunConfiguration
    configuration.showCommandLineAfterwards = true
    // Working directory is the script's folder, so relative paths resolve next to it.
    configuration.workingDirectory = pyFile.parent.path
    return configuration
  }
}
