// Stand-in for the host's one-time secret string. The host clears only secrets made clearable, and the plug-in makes none,
// so the secret may be read more than once (several requests waiting for one login share the user's answer).
package com.intellij.credentialStore

class OneTimeString(private val chars: CharArray) {
  constructor(value: String) : this(value.toCharArray())

  fun toString(clear: Boolean): String = String(chars)

  override fun toString(): String = toString(false)
  override fun equals(other: Any?): Boolean = other is OneTimeString && chars contentEquals other.chars
  override fun hashCode(): Int = chars.contentHashCode()
}
