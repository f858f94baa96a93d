/*
 * Backend-to-frontend message, tagged with a string naming its kind.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.messages

interface BackToFrontMessage {
  val type: String
}
