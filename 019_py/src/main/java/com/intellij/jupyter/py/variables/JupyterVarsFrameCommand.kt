/*
 * Sealed marker interface, so its implementations must sit in this package and module.
 */
package com.intellij.jupyter.py.variables

sealed interface JupyterVarsFrameCommand
