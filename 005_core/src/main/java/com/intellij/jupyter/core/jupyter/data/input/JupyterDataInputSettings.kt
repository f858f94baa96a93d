/*
 * Input cells are enabled only in DataSpell, when the registry flag is on (default true), and when
 * the editor has not been opted out.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.PlatformUtils

object JupyterDataInputSettings {

  private val ENABLED_KEY = Key.create<Boolean>("INPUT_CELLS_ENABLED")

  private val globallyEnabled: Boolean
    get() = Registry.`is`("jupyter.core.data.input.cell.enabled", true)

  fun disableInputCellsForEditor(editor: Editor) {
    editor.putUserData(ENABLED_KEY, false)
  }

  fun inputCellsEnabled(editor: Editor?): Boolean {
    // A missing key counts as enabled; only an explicit false set by disableInputCellsForEditor
    // turns cells off.
    return PlatformUtils.isDataSpell() && globallyEnabled && editor != null && editor.getUserData(ENABLED_KEY) != false
  }
}
