// Stand-in for the Python plug-in's check whether an SDK's interpreter runs under WSL (its home is a WSL path).
package com.intellij.python.wsl

import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.statistics.getExecutionType

val Sdk.isWsl: Boolean get() = getExecutionType().isWsl
