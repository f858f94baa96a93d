/*
 * A pluggable strategy that turns a file name into a variable name, checks it, and supplies a
 * fallback.
 */
package com.intellij.jupyter.core.editor.handlers

import com.intellij.openapi.project.Project

interface DataframeVariableNameSuggester {

    fun suggestVariableName(fileNameWithoutExtension: String): String

    fun isValidIdentifier(name: String, project: Project?): Boolean

    val defaultVariableName: String
        get() = "df"
}
