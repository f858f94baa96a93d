/*
 * Batch output update for the frontend: ids to remove, outputs to add, plus a js string array.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

@Suppress("ArrayInDataClass")
class UpdateOutputs(
  val remove: Array<String>,
  val add: Array<Output>,
  val js: Array<String>
) : BackToFrontMessage {
  override val type: String = "backFrontUpdateOutputs"
}
