/*
 * Resource bundle path for Jupyter Python UI messages, marked non-localizable.
 */
package com.intellij.jupyter.py.utils

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.JupyterPyBundle"
