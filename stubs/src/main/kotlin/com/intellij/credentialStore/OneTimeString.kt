// Stand-in for the host's one-time secret string: its characters can be taken once with clearing.
package com.intellij.credentialStore

class OneTimeString(chars: CharArray) {
  private var chars: CharArray? = chars

  constructor(value: String) : this(value.toCharArray())

  /** With [clear], the secret is wiped after this read. */
  fun toString(clear: Boolean): String {
    val value = chars ?: throw IllegalStateException("the secret was already cleared")
    if (clear) chars = null
    return String(value)
  }

  override fun toString(): String = toString(false)
  override fun equals(other: Any?): Boolean = other is OneTimeString && chars contentEquals other.chars
  override fun hashCode(): Int = chars.contentHashCode()
}
