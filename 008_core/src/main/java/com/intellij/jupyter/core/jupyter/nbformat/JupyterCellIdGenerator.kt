package com.intellij.jupyter.core.jupyter.nbformat

import java.security.SecureRandom
import java.util.regex.Pattern

/**
 * Rules of ID:
 *  - the length must be greater than 0 but not greater than 64
 *  - contain only English letters, numbers, hyphens (-) and underscores (_)
 *  - must be unique in notebook
 */
object JupyterCellIdGenerator {

  private val random = SecureRandom()

  /**
   * Random 64-bit value as a hex string
   */
  fun makeRandom(): String {
    // Negative values give 16 hex digits; small ones give fewer, since leading zeros are dropped,
    // e.g. 255 gives "ff".
    val number = random.nextLong()
    return java.lang.Long.toHexString(number)
  }

  fun isValid(id: String): Boolean {
    // Both the length range and the character set must hold.
    return id.length in 1..64 && pattern.matcher(id).matches()
  }

  fun getValidUniqueIds(ids: Iterable<String>): Set<String> {
    val groupedSameIds = ids.groupBy { it }

    // Every ID that occurs more than once is dropped entirely, not kept once; e.g. [a, a, b] gives
    // {b}. Order of first occurrence is kept.
    return groupedSameIds.values.mapNotNullTo(LinkedHashSet()) { it.singleOrNull()?.takeIf { id -> JupyterCellIdGenerator.isValid(id) } }
  }

  /**
   * The hyphen sits between a digit range and underscore, so it matches a literal hyphen here.
   */
  private val pattern = Pattern.compile("^[a-zA-Z0-9-_]+$")
}
