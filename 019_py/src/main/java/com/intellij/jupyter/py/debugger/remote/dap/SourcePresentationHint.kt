/*
 * Source presentation hints, each carrying its lowercase string form in value.
 */
package com.intellij.jupyter.py.debugger.remote.dap

//"normal", "emphasize", "deemphasize"
enum class SourcePresentationHint(val value: String) {
  NORMAL("normal"),
  EMPHASIZE("emphasize"),
  DEEMPHASIZE("deemphasize");
}
