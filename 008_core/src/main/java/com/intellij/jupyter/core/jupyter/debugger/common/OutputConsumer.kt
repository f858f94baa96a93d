/*
 * Receives output text, one string per handle call.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

interface OutputConsumer {
  fun handle(output: String)
}
