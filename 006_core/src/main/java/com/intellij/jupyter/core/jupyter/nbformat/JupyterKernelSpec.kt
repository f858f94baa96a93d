/*
 * Builds a Python kernel spec for each module.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import com.intellij.openapi.module.Module

/**
 * Creates a Python JupyterKernelSpec named after the module.
 */
fun createKernelSpec(module: Module): JupyterKernelSpec {

  val name = "pycharm-${module.locationHash}"
  val displayName = "PyCharm (${module.name})"
  return JupyterKernelSpecBase(displayName, "python", name)
}

/**
 * Hex of the path string's hashCode, so it is stable for a given path, though distinct paths can
 * collide.
 */
val Module.locationHash: String
  get() = Integer.toHexString(moduleFilePath.hashCode())
