/*
 * Result of a remote existence check; UNKNOWN means the check failed.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.exists

enum class RemoteFileExistsCheckResult{
  YES,
  NO,
  UNKNOWN
}
