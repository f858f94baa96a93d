package com.intellij.jupyter.py.index

import com.intellij.jupyter.core.jupyter.index.JupyterIndexRegistry
import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.BaseFilterLexerUtil
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer
import com.intellij.psi.impl.cache.impl.todo.LexerBasedTodoIndexer
import com.intellij.psi.impl.cache.impl.todo.TodoIndexEntry
import com.intellij.util.indexing.FileContent
import com.jetbrains.python.createPyIndexingLexer

class JupyterTodoIndexer : LexerBasedTodoIndexer() {
  override fun createLexer(consumer: OccurrenceConsumer): Lexer {
    return createPyIndexingLexer(consumer)
  }

  override fun map(inputData: FileContent): Map<TodoIndexEntry, Int> {
    if (!JupyterIndexRegistry.isEnabled) {
      return emptyMap()
    }

    return BaseFilterLexerUtil.calcTodoEntries(inputData, this)
  }
}
