// Stand-in for the host Python plug-in's package manager helpers: look up and install packages with pip.
package com.jetbrains.python.packaging.management

import com.jetbrains.python.Result
import com.jetbrains.python.errorProcessing.PyError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PythonPackageManager.hasInstalledPackage(name: String): Boolean =
  reloadPackages().any { it.name.equals(name, ignoreCase = true) }

suspend fun PythonPackageManager.installPackages(vararg names: String): Result<Unit, PyError> = withContext(Dispatchers.IO) {
  val process = ProcessBuilder(listOf(sdk.homePath, "-m", "pip", "install") + names).redirectErrorStream(true).start()
  val output = process.inputStream.bufferedReader().readText()
  if (process.waitFor() == 0) {
    reloadPackages()
    Result.Success(Unit)
  }
  else Result.Failure(PyError(output))
}
