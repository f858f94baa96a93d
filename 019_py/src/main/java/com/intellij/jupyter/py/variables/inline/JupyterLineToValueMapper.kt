/*
 * Groups debug values by line under a lock, in insertion order; equal offset and value pairs are
 * stored once, and get returns null for unseen lines.
 */
package com.intellij.jupyter.py.variables.inline

import com.jetbrains.python.debugger.PyDebugValue

class JupyterLineToValueMapper {
    private val data = mutableMapOf<Int, MutableSet<OffsetValuePair>>()

    @Synchronized
    operator fun get(line: Int): List<PyDebugValue>? {
        return data[line]?.map {
            it.debugValue
        }
    }

    @Synchronized
    fun put(line: Int, offset: Int, node: PyDebugValue) {
        data.getOrPut(line) { mutableSetOf() }.add(OffsetValuePair(offset, node))
    }

    fun isEmpty() = data.isEmpty()
}
