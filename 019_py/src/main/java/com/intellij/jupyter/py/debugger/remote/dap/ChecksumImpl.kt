/*
 * Data-class implementation of Checksum with value equality on both fields.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ChecksumImpl(
        override val algorithm: ChecksumAlgorithm,
        override val checksum: String
) : Checksum
