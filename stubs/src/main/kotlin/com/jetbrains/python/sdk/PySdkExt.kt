// Stand-in for the host Python plug-in's SDK of a project or module (kept with it, set by the host).
package com.jetbrains.python.sdk

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Key

private val PYTHON_SDK_KEY = Key.create<Sdk>("PythonSdk")

var Project.pythonSdk: Sdk?
  get() = getUserData(PYTHON_SDK_KEY)
  set(value) = putUserData(PYTHON_SDK_KEY, value)

var Module.pythonSdk: Sdk?
  get() = getUserData(PYTHON_SDK_KEY)
  set(value) = putUserData(PYTHON_SDK_KEY, value)

/** The SDK cannot take new packages when its interpreter's folder is not writable. */
fun Sdk.isReadOnly(): Boolean = homePath?.let { !java.nio.file.Files.isWritable(java.nio.file.Path.of(it).toAbsolutePath().parent) } ?: true

val Sdk.readOnlyErrorMessage: String
  get() = "The Python interpreter $homePath is read-only: packages cannot be installed"
