package com.intellij.jupyter.py.actions.convert

import com.intellij.notebooks.visualization.NonIncrementalCellLinesProvider

/**
 * Cell-lines provider that gets its cell intervals from PythonIntervalsGenerator through the
 * non-incremental base provider.
 */
internal class PythonCellLinesProvider : NonIncrementalCellLinesProvider(PythonIntervalsGenerator())
