/*
 * Picks an icon for an SDK by its kind: plain virtualenv, then conda, then WSL, else the generic
 * Python icon. A null SDK has no icon.
 */
package com.intellij.jupyter.py.connections.configurable.ui

import com.intellij.icons.AllIcons
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.python.wsl.isWsl
import com.jetbrains.python.icons.PythonIcons
import com.jetbrains.python.psi.icons.PythonPsiApiIcons
import com.jetbrains.python.sdk.PythonSdkUtil

import javax.swing.Icon

val Sdk?.icon: Icon?
  get() = when {
    this == null -> null
    // The first matching check wins, so an SDK matching several checks gets the earliest icon.
    PythonSdkUtil.isVirtualEnv(this) -> PythonIcons.Python.Virtualenv
    PythonSdkUtil.isCondaVirtualEnv(this) -> PythonIcons.Python.Anaconda
    this.isWsl -> AllIcons.RunConfigurations.Wsl
    else -> PythonPsiApiIcons.Python
  }
