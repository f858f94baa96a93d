/*
 * Holds a single logger named after this package for remote debug code.
 */
package com.intellij.jupyter.py.debugger.remote

import com.intellij.openapi.diagnostic.Logger

object JupyterRemoteDebugLog {
  val LOG: Logger = Logger.getInstance(javaClass.`package`.name)
}
