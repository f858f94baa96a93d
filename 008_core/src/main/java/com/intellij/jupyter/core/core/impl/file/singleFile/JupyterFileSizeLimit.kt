/*
 * Supplies the size limits for files with the notebook extension, each being the larger of 300 MB
 * and the platform's own limit.
 */
package com.intellij.jupyter.core.core.impl.file.singleFile

import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.util.io.FileUtilRt
import com.intellij.openapi.vfs.PersistentFSConstants
import com.intellij.openapi.vfs.limits.ExtensionSizeLimitInfo
import com.intellij.openapi.vfs.limits.FileSizeLimit
import kotlin.math.max

/**
 * Raises the size limits for notebook files to at least 300 MB.
 */
@Suppress("FileSizeLimit")
class JupyterFileSizeLimit : FileSizeLimit {
  companion object {
    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes, which fits in an Int.
     */
    private const val JUPYTER_FILE_SIZE_LIMIT = 300 * 1024 * 1024
  }

  override val acceptableExtensions: List<String> = listOf(JupyterFileType.defaultExtension)

  /**
   * Each argument keeps the platform's limit when that limit is already above 300 MB.
   */
  override fun getLimits(): ExtensionSizeLimitInfo = ExtensionSizeLimitInfo(
    max(JUPYTER_FILE_SIZE_LIMIT, FileUtilRt.LARGE_FOR_CONTENT_LOADING),
    max(JUPYTER_FILE_SIZE_LIMIT, PersistentFSConstants.getMaxIntellisenseFileSize()),
    max(JUPYTER_FILE_SIZE_LIMIT, FileUtilRt.LARGE_FILE_PREVIEW_SIZE)
  )
}
