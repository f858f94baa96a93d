// Stand-in for the host's size limits of one file extension: content loading, code insight and preview.
package com.intellij.openapi.vfs.limits

data class ExtensionSizeLimitInfo(val content: Int?, val intellijSense: Int?, val preview: Int?)
