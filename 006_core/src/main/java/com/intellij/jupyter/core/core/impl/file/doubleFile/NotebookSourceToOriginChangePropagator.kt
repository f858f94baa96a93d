/*
 * Declares an empty marker interface for source-to-origin change propagation.
 */
package com.intellij.jupyter.core.core.impl.file.doubleFile

interface NotebookSourceToOriginChangePropagator
