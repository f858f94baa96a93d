package com.intellij.jupyter.core.jupyter.ui

/**
 * An empty interface with no members; it acts only as a type tag.
 */
interface JupyterServersNodeMarker
