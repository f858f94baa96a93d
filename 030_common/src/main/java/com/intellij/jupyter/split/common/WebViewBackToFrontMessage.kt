/*
 * Serializable payload streamed from backend to front end, whose isBinary flag tells the receiver
 * how to treat its bytes.
 */
package com.intellij.jupyter.split.common

import kotlinx.serialization.Serializable
import org.jetbrains.annotations.ApiStatus

@Serializable
@ApiStatus.Internal
data class WebViewBackToFrontMessage(
  val bytes: ByteArray,
  val isBinary: Boolean,
)
