/*
 * Looks up localized notebook lesson messages by key in the messages.JupyterLessonsBundle resource
 * bundle, filling in the given parameters.
 */
package com.intellij.jupyter.py.ift

import com.intellij.DynamicBundle
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.PropertyKey

/**
 * The notebook lessons' messages, from messages/JupyterLessonsBundle.properties.
 */
object JupyterLessonsBundle {
  private const val PATH: String = "messages.JupyterLessonsBundle"
  private val INSTANCE: DynamicBundle = DynamicBundle(JupyterLessonsBundle::class.java, PATH)

  @JvmStatic
  fun message(@PropertyKey(resourceBundle = PATH) key: String, vararg params: Any): @Nls String = INSTANCE.getMessage(key, *params)
}
