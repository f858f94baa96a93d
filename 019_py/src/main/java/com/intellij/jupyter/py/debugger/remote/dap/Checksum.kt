/*
 * Pairs a checksum string with the algorithm that produced it.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface Checksum {
  val algorithm: ChecksumAlgorithm
  val checksum: String
}
