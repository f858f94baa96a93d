/*
 * Provides string helpers for joining URL parts and a session accessor that reads the SDK home
 * path, returning null when no SDK is set.
 */
@file:JvmName("JupyterScriptUtilsKt")

package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession

internal fun String.removePrefixSlash(): String {
  return this.removePrefix("/")
}

internal fun String.withSlash(): String {
  // An empty string stays empty; "a" becomes "a/" and "a/" is unchanged.
  return this + (if (!this.endsWith("/") && this != "") "/" else "")
}

internal val JupyterNotebookSession.sdkHomePath: String?
  get() {
    val sdk = connectionParameters.sdk
    return sdk?.homePath
  }
