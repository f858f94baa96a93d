/*
 * Pairs a file path with an optional name, which defaults to null.
 */
package com.intellij.jupyter.core.jupyter.data.input

import java.nio.file.Path

data class JupyterDataInputPathWithVariableName(val path: Path, val name: String? = null)
