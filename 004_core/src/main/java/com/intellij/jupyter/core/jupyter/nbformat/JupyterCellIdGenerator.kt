/*
 * Generates random hex cell ids, checks an id against the 1 to 64 character letters, digits,
 * hyphen and underscore rule, and filters a list down to its valid, unrepeated ids.
 */
package com.intellij.jupyter.core.jupyter.nbformat

import java.security.SecureRandom
import java.util.LinkedHashSet
import java.util.regex.Pattern

object JupyterCellIdGenerator {
  private val random = SecureRandom()
  private val pattern = Pattern.compile("^[a-zA-Z0-9-_]+$")

  fun makeRandom(): String {
    return java.lang.Long.toHexString( random.nextLong() )
  }

  fun isValid(id: String): Boolean {
    return id.length in 1 .. 64 && pattern.matcher(id).matches()
  }

  fun getValidUniqueIds(ids: Iterable<String>): Set<String> {
    // An id seen more than once is dropped entirely: for [a, b, a] the result is [b], kept in
    // order of first appearance.
    return ids.groupBy { it }.values.mapNotNull { it.singleOrNull { id -> isValid(id) } }.toCollection(LinkedHashSet())
  }
}
