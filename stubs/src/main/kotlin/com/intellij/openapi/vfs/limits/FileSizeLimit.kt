// Stand-in for the host's per-extension file size limits that plug-ins contribute.
package com.intellij.openapi.vfs.limits

interface FileSizeLimit {
  val acceptableExtensions: List<String>
  fun getLimits(): ExtensionSizeLimitInfo
}
