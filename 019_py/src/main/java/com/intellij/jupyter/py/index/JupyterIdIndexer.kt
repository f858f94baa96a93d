/*
 * Builds identifier index entries for Jupyter files by running the Python indexing lexer over
 * their content, and contributes nothing while the Jupyter index registry is disabled.
 */
package com.intellij.jupyter.py.index

import com.intellij.jupyter.core.jupyter.index.JupyterIndexRegistry
import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.IdAndToDoScannerBasedOnFilterLexer
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.impl.cache.impl.id.IdIndexEntry
import com.intellij.psi.impl.cache.impl.id.LexingIdIndexer
import com.intellij.util.indexing.FileContent
import com.jetbrains.python.createPyIndexingLexer

private class JupyterIdIndexer : LexingIdIndexer, IdAndToDoScannerBasedOnFilterLexer {
  override fun map(inputData: FileContent): Map<IdIndexEntry, Int> {
    // Returning an empty map leaves the file with no id entries instead of skipping it.
    if (!JupyterIndexRegistry.isEnabled) {
      return emptyMap()
    }

    // calcIdEntries drives the lexer from createLexer over the file and collects what it reports.
    return BaseFilterLexerUtil.calcIdEntries(inputData, this)
  }

  override fun createLexer(consumer: OccurrenceConsumer): Lexer {
    return createPyIndexingLexer(consumer)
  }
}
