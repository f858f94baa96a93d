// Stand-in for the host's file name value.
package com.intellij.util

data class FileName(val value: String) {
  override fun toString(): String = value
}
