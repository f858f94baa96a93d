package com.intellij.jupyter.core.editor

/**
 * retrieveHistory returns nothing, so callers learn only that retrieval has finished.
 */
interface JupyterRemoteSessionHistoryRetriever {
  /**
   * Retrieves the history of a remote session.
   */
  suspend fun retrieveHistory()
}
