// Stand-in for the host's hex encoding of bytes.
package com.intellij.util.io

/** The bytes as lower-case hex digits, two a byte. */
fun bytesToHex(data: ByteArray): String = data.joinToString("") { "%02x".format(it.toInt() and 0xff) }
