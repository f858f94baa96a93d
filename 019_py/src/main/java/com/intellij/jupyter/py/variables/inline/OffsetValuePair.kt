/*
 * Pairs a debug value with its offset; compareTo treats the same value object as equal, otherwise
 * orders by offset.
 */
package com.intellij.jupyter.py.variables.inline

import com.jetbrains.python.debugger.PyDebugValue

data class OffsetValuePair(
    val offset: Int,
    val debugValue: PyDebugValue
) : Comparable<OffsetValuePair> {
    override fun compareTo(other: OffsetValuePair): Int {
        return if (this.debugValue === other.debugValue) {
            0
        } else {
            offset.compareTo(other.offset)
        }
    }
}
