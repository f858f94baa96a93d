/*
 * Checksum kinds, each keeping its text in algorithmName; timestamp is lowercase.
 */
package com.intellij.jupyter.py.debugger.remote.dap

enum class ChecksumAlgorithm(val algorithmName: String) {
  MD5("MD5"),
  SHA1("SHA1"),
  SHA256("SHA256"),
  timestamp("timestamp")
}
