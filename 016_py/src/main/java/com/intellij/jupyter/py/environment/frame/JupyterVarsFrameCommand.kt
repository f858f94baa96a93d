/*
 * Sealed marker interface with no members; implementations must share this package and module.
 */
package com.intellij.jupyter.py.environment.frame

internal sealed interface JupyterVarsFrameCommand
