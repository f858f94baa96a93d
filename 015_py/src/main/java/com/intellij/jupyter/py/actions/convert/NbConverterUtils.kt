package com.intellij.jupyter.py.actions.convert

import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.sdk.PySdkUtil
import com.jetbrains.python.sdk.PythonSdkType
import com.jetbrains.python.sdk.PythonSdkUtil
import com.jetbrains.python.sdk.pythonSdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object NbConverterUtils {
  suspend fun execNbConvertExportCode(project: Project, file: VirtualFile, format: String) {
    val tag = "nbconvert"

    val pySdk = findSdk(file, project) ?: error("Cannot find sdk for ${file.path}")
    // The interpreter path is the first element, so the command runs the SDK's own Python with the
    // jupyter module.
    val args = arrayOf(
      pySdk.homePath, "-m", "jupyter", tag, "--to", format,
      file.path
    )
    // The stdout string returned here is discarded; success is signalled only by returning without
    // an exception.
    execCommandLine(pySdk, *args)
  }

  private suspend fun execCommandLine(sdk: Sdk, vararg args: String?): String {
    return withContext(Dispatchers.IO) {
      if (sdk.sdkType !is PythonSdkType) {
        error("SDK ${sdk.sdkType} is not python")
      }
      val pythonSdk = sdk
      val pythonPath = pythonSdk.homePath
        ?: error("Cannot find path for ${sdk.sdkType} SDK")

      // The process runs in the interpreter's own directory, with 5000 as the timeout argument.
      val output = PySdkUtil.getProcessOutput(File(pythonPath).getParent(), args, 5000)
      if (output.exitCode != 0) {
        throw JupyterNbConvertOperationException(output)
      }
      output.stdout
    }
  }

  private fun findSdk(virtualFile: VirtualFile, project: Project): Sdk? {
    val module = ModuleUtil.findModuleForFile(virtualFile, project)
    // The SDK of the file's module takes priority, and the project SDK is the fallback; null only
    // if neither exists.
    return PythonSdkUtil.findPythonSdk(module) ?: project.pythonSdk
  }
}
