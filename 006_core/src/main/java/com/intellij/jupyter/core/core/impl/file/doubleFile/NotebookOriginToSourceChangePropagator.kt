/*
 * Declares an empty marker interface for origin-to-source change propagation.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

interface NotebookOriginToSourceChangePropagator
