/*
 * Builds names made of a fixed prefix and the smallest positive number not yet taken, reading
 * taken names from a given list or from every notebook cell through the supplied lookup.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook

class JupyterDataInputUniqueNameGenerator(
    private val prefix: String,
    private val getNameOrNull: (JupyterCell) -> String?
) {
    private val regexVariableName = Regex("$prefix[0-9]+")

    private fun findNonExistentNumber(names: Iterable<String>): Int {
        val seq = names.asSequence()
            .filter { regexVariableName.matches(it) }
            .mapNotNull { it.takeLastWhile(Char::isDigit).toIntOrNull() }
            .toHashSet()

        // Among n distinct numbers some value in 1..n is missing unless all are present, so
        // checking 1..n and then n+1 is enough: {1,3} gives 2, {1,2} gives 3, and an empty set
        // gives 1.
        for (i in 1..seq.size) {
            if (!seq.contains(i)) {
                return i
            }
        }

        // all numbers exist
        return seq.size + 1
    }

    fun makeUniqueName(existingNames: Iterable<String>): String {
        val number = findNonExistentNumber(existingNames)
        return "$prefix$number"
    }

    fun makeUniqueName(notebook: JupyterNotebook): String {
        val names = notebook.computeCells()
            .mapNotNull(getNameOrNull)
        return makeUniqueName(names)
    }
}
