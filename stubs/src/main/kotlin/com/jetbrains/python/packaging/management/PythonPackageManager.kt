// Stand-in for the host's package manager of a Python SDK: the installed packages, read with pip.
package com.jetbrains.python.packaging.management

import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * This stub always reads packages with pip, whatever the SDK. The plug-in instead picks a manager
 * by the SDK's kind, such as conda.
 */
class PythonPackageManager private constructor(val project: Project, val sdk: Sdk) {
  data class PythonPackage(val name: String, val version: String)

  @Volatile
  var installedPackages: List<PythonPackage> = emptyList()
    private set

  /** Reads the packages the SDK's interpreter has installed (`pip list`). */
  suspend fun reloadPackages(): List<PythonPackage> = withContext(Dispatchers.IO) {
    val process = ProcessBuilder(sdk.homePath, "-m", "pip", "list", "--format=freeze").redirectErrorStream(false)
      .apply { environment()["PYTHONPATH"] = com.jetbrains.python.sdk.pythonPathWithStandInPackages(environment()["PYTHONPATH"]) }.start()
    val lines = process.inputStream.bufferedReader().readLines()
    check(process.waitFor() == 0) { "pip list failed for ${sdk.homePath}" }
    installedPackages = lines.mapNotNull { line -> line.split("==").takeIf { it.size == 2 }?.let { PythonPackage(it[0], it[1]) } }
    installedPackages
  }

  companion object {
    private val managers = ConcurrentHashMap<Pair<Project, Sdk>, PythonPackageManager>()

    fun forSdk(project: Project, sdk: Sdk): PythonPackageManager = managers.computeIfAbsent(project to sdk) { PythonPackageManager(project, sdk) }
  }
}
