package com.intellij.jupyter.diff.extensions

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.requests.ContentDiffRequest
import com.intellij.diff.requests.DiffRequest

/**
 * The request of [RequestSubstitutors]: the substituted notebook contents, with the title and the
 * content titles of the original request.
 */
class JupyterDiffRequestWrapper(private val contents: List<DiffContent>, val original: DiffRequest) : ContentDiffRequest() {
  override fun getContents(): List<DiffContent> = contents

  /**
   * original must be a ContentDiffRequest; otherwise this cast throws.
   */
  override fun getContentTitles(): List<String> = (original as ContentDiffRequest).contentTitles

  override fun getTitle(): String = original.title
}
