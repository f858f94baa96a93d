// Stand-in for the Python plug-in's indexing lexer of Python code; the stand-in host has no Python lexer.
package com.jetbrains.python

import com.intellij.lexer.Lexer
import com.intellij.psi.impl.cache.impl.OccurrenceConsumer

fun createPyIndexingLexer(consumer: OccurrenceConsumer): Lexer =
  throw UnsupportedOperationException("stand-in host: no Python indexing lexer")
