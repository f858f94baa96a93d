// Stand-in for the host's UI DSL entry point: builds a dialog panel from rows.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialog = DialogPanel()
  Panel(dialog, dialog).init()
  return dialog
}
