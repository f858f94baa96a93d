// Stand-in for the host's credential attributes (the key a secret is stored under) and its service-name helper.
package com.intellij.credentialStore

data class CredentialAttributes(
  val serviceName: String,
  val userName: String? = null,
  val isPasswordMemoryOnly: Boolean = false,
)

fun generateServiceName(subsystem: String, key: String): String = "$subsystem \u2014 $key"
