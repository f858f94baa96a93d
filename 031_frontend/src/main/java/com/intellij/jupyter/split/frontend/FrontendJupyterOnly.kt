package com.intellij.jupyter.split.frontend

/**
 * Marks API that only the Jupyter frontend of the split may use: it assumes the notebook lives on the backend.
 */
@RequiresOptIn(level = RequiresOptIn.Level.ERROR)
@Retention(AnnotationRetention.BINARY)
annotation class FrontendJupyterOnly
