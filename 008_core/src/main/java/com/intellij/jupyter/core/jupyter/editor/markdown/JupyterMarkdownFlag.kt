package com.intellij.jupyter.core.jupyter.editor.markdown

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import org.jetbrains.annotations.TestOnly

/**
 * Either returns value or looks in the registry
 */
fun getJupyterMarkdownEnabled(): Boolean {
  // A value set by tests wins over the registry; null means not overridden.
  return jupyterMarkdownEnabled_ ?: Registry.`is`("pycharm.ds.experimental.notebook.markdown")
}

/**
 * Enable and disable Jupyter markdown. Remember old value and restore it when parent is disposed.
 */
@TestOnly
fun setJupyterMarkdownEnabled(value: Boolean, parent: Disposable) {
  val old = jupyterMarkdownEnabled_
  // The previous value is restored, even if it was null, when parent is disposed.
  Disposer.register(parent) {
    jupyterMarkdownEnabled_ = old
  }
  jupyterMarkdownEnabled_ = value
}

private var jupyterMarkdownEnabled_: Boolean? = null
