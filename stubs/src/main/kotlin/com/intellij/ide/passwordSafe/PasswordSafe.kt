// Stand-in for the host's password safe: secrets kept in memory for the life of the application.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

open class PasswordSafe {
  private val store = ConcurrentHashMap<String, Credentials>()

  open var isRememberPasswordByDefault: Boolean = true
  open val isMemoryOnly: Boolean get() = true

  open fun get(attributes: CredentialAttributes): Credentials? = store[key(attributes)]

  open fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials == null) store.remove(key(attributes)) else store[key(attributes)] = credentials
  }

  /**
   * memoryOnly is ignored: every secret stays in memory, where the host may store it persistently.
   */
  open fun set(attributes: CredentialAttributes, credentials: Credentials?, memoryOnly: Boolean) = set(attributes, credentials)

  private fun key(attributes: CredentialAttributes) = attributes.serviceName + "\u0000" + attributes.userName.orEmpty()

  companion object {
    @JvmStatic val instance: PasswordSafe = PasswordSafe()
  }
}
