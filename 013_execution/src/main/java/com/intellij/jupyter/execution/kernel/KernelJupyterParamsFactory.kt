package com.intellij.jupyter.execution.kernel

import java.security.SecureRandom
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelJupyterParams
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelPorts

/**
 * Makes the connection parameters of a new kernel on [kernelPorts]: each call gives a fresh random
 * signing key.
 */
class KernelJupyterParamsFactory(private val kernelPorts: KernelPorts) {
  fun create(signatureScheme: String, host: String): KernelJupyterParams {
    // A new SecureRandom is used on each call; 16 bytes give a key of 32 lowercase hex characters.
    val bytes = ByteArray(KEY_BYTES).also { SecureRandom().nextBytes(it) }
    val key = bytes.joinToString("") { "%02x".format(it) }
    return KernelJupyterParams(signatureScheme = signatureScheme, key = key, host = host, ports = kernelPorts)
  }

  private companion object {
    const val KEY_BYTES = 16
  }
}
