/*
 * Declares one operation, retrieveHistory, with no arguments or result.
 */
package com.intellij.jupyter.core.editor

interface JupyterRemoteSessionHistoryRetriever {
  fun retrieveHistory()
}
