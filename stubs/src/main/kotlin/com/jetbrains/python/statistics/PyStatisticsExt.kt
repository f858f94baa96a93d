// Stand-in for the host Python plug-in's kind of an SDK's execution: where its interpreter runs.
package com.jetbrains.python.statistics

import com.intellij.internal.statistic.eventLog.events.StringEventField
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.psi.LanguageLevel
import com.jetbrains.python.sdk.pythonSdk
import java.nio.file.Files
import java.nio.file.Path

data class PyExecutionType(val value: String) {
  val isWsl: Boolean get() = value == "wsl"
  val isDocker: Boolean get() = value == "docker"
}

/** A stand-in SDK is a local interpreter, or one under WSL when its home is a WSL path. */
fun Sdk.getExecutionType(): PyExecutionType = PyExecutionType(if (homePath?.startsWith("\\\\wsl") == true) "wsl" else "local")

val Sdk.executionType: PyExecutionType
  @JvmName("executionTypeOfSdk") get() = getExecutionType()

/** The kind of an SDK's interpreter: a virtual environment when a pyvenv.cfg stands above its home. */
data class PyInterpreterType(val value: String)

val PYTHON_VERSION: StringEventField = StringEventField("python_version")
val EXECUTION_TYPE: StringEventField = StringEventField("executionType")
val INTERPRETER_TYPE: StringEventField = StringEventField("interpreterType")

@JvmName("executionTypeOf")
fun getExecutionType(sdk: Sdk): PyExecutionType = sdk.getExecutionType()

fun getInterpreterType(sdk: Sdk): PyInterpreterType {
  val home = sdk.homePath?.let { Path.of(it).toAbsolutePath() }
  val isVenv = home?.parent?.parent?.resolve("pyvenv.cfg")?.let { Files.exists(it) } == true
  return PyInterpreterType(if (isVenv) "virtualenv" else "regular")
}

/** The language level of the SDK's interpreter, asked from the interpreter itself; the default level when it can't be run. */
fun getVersion(sdk: Sdk?): LanguageLevel {
  val home = sdk?.homePath ?: return LanguageLevel.getDefault()
  return runCatching {
    val process = ProcessBuilder(home, "-c", "import sys; print('%d.%d' % sys.version_info[:2])").start()
    val text = process.inputStream.bufferedReader().readText().trim()
    process.waitFor()
    LanguageLevel.fromPythonVersion(text)
  }.getOrNull() ?: LanguageLevel.getDefault()
}

/** The Python SDKs the project uses: the stand-in host keeps one, the project's. */
fun com.intellij.openapi.project.Project.getSdks(): List<Sdk> = listOfNotNull(pythonSdk)
