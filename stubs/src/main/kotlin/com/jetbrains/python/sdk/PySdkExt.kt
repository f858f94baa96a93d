// Stand-in for the host Python plug-in's SDK of a project or module (kept with it, set by the host; this machine's interpreter when unset).
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkType
import com.intellij.openapi.util.Key

private val PYTHON_SDK_KEY = Key.create<Sdk>("PythonSdk")

/** This machine's interpreter: the system property "python.interpreter", by default /usr/bin/python3. */
private val LOCAL_PYTHON_SDK: Sdk = object : Sdk {
  override fun getName(): String = "Python"
  override fun getHomePath(): String = System.getProperty("python.interpreter", "/usr/bin/python3")
  override fun getSdkType(): SdkType = PythonSdkType.getInstance()
}

/**
 * Never null in this stub, which falls back to the local interpreter; the plug-in gives null when
 * no SDK is set.
 */
var Project.pythonSdk: Sdk?
  get() = getUserData(PYTHON_SDK_KEY) ?: LOCAL_PYTHON_SDK
  set(value) = putUserData(PYTHON_SDK_KEY, value)

var Module.pythonSdk: Sdk?
  get() = getUserData(PYTHON_SDK_KEY) ?: LOCAL_PYTHON_SDK
  set(value) = putUserData(PYTHON_SDK_KEY, value)

@JvmName("getPythonSdkOf") fun Project.getPythonSdk(): Sdk? = pythonSdk
@JvmName("getPythonSdkOf") fun Module.getPythonSdk(): Sdk? = pythonSdk
@JvmName("getPythonSdkOf") fun com.intellij.openapi.editor.Editor.getPythonSdk(): Sdk? = project?.pythonSdk

/** The SDK cannot take new packages when its interpreter's folder is not writable. */
/** True when the SDK's interpreter exists and can be run. */
val Sdk.sdkSeemsValid: Boolean get() = homePath?.let { java.nio.file.Files.isExecutable(java.nio.file.Path.of(it)) } == true

fun Sdk.isReadOnly(): Boolean = homePath?.let { !java.nio.file.Files.isWritable(java.nio.file.Path.of(it).toAbsolutePath().parent) } ?: true

val Sdk.readOnlyErrorMessage: String
  get() = "The Python interpreter $homePath is read-only: packages cannot be installed"

/**
 * The PYTHONPATH of a process run with the SDK's interpreter: first the folder of the stand-in packages it has installed
 * (`-Dpython.packages`, by default `stubs/python` in the working directory: the JupyterLab stand-in), then [pythonPath].
 */
fun pythonPathWithStandInPackages(pythonPath: String?): String =
  listOfNotNull(java.io.File(System.getProperty("python.packages", "stubs/python")).absolutePath, pythonPath?.takeIf { it.isNotEmpty() })
    .joinToString(java.io.File.pathSeparator)
