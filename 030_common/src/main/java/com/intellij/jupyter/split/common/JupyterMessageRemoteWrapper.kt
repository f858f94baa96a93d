/*
 * Serializable carrier pairing a close flag with an optional byte payload and boolean.
 */
package com.intellij.jupyter.split.common

import kotlinx.serialization.Serializable

@Serializable
public data class JupyterMessageRemoteWrapper(
  val closeValve: Boolean,
  val data: Pair<ByteArray, Boolean>?,
)
