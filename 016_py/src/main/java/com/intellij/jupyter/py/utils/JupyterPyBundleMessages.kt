/*
 * Loads the Python side's localized strings through a DynamicBundle; message looks up a key and
 * fills its placeholders from params.
 */
package com.intellij.jupyter.py.utils

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * The Python side's messages, from messages/JupyterPyBundle.properties (the BUNDLE of JupyterPyBundle.kt).
 */
object JupyterPyBundle {
  /**
   * Must stay a compile-time constant, because the PropertyKey annotation on message refers to it.
   */
  private const val PATH: String = "messages.JupyterPyBundle"
  private val INSTANCE: DynamicBundle = DynamicBundle(JupyterPyBundle::class.java, PATH)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = PATH) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}
