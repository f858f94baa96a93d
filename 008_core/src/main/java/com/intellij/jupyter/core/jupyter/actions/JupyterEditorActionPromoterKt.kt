/*
 * Holds the data key that switches the promoter off, and the per-file check that consults the
 * registered extensions. With no extensions registered, every file qualifies.
 */
@file:JvmName("JupyterEditorActionPromoterKt")

package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

/**
 * Convenient key to disable [JupyterEditorActionPromoter].
 */
val DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY: DataKey<Boolean> = DataKey.create<Boolean>("DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER")

private val JupyterEditorActionPromoterEP = ExtensionPointName.create<JupyterEditorActionPromoterExtension>("com.intellij.jupyter.core.jupyterEditorActionPromoterExtension")

internal fun VirtualFile.shouldPromoteJupyterActionsInFile(): Boolean {
  val extensions = JupyterEditorActionPromoterEP.extensionList

  // Example: extensions answering false and true give true, and two answering false give false;
  // `any` stops at the first true.
  return extensions.isEmpty() || extensions.any { it.shouldPromoteJupyterActionsInFile(this) }
}
