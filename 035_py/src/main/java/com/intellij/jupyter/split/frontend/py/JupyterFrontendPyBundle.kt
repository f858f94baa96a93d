/*
 * Looks up localized strings by key in the messages.JupyterFrontendPyBundle resource bundle
 * through a DynamicBundle and fills in the given parameters.
 */
package com.intellij.jupyter.split.frontend.py

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

object JupyterFrontendPyBundle {
  private const val BUNDLE_NAME = "messages.JupyterFrontendPyBundle"

  @Nls
  @JvmStatic
  fun message(@PropertyKey(resourceBundle = BUNDLE_NAME) key: String, vararg params: Any): String {
    return BUNDLE.getMessage(key, *params)
  }

  private val BUNDLE = DynamicBundle(JupyterFrontendPyBundle::class.java, BUNDLE_NAME)
}
