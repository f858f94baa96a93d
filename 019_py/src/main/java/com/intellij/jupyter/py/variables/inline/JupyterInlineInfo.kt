package com.intellij.jupyter.py.variables.inline

/**
 * Value types whose variables are skipped as inline values.
 */
internal val IGNORED_TYPES: List<String> = listOf("class", "method", "module", "type")

/**
 * Substrings; a value type containing any of them is skipped as an inline value.
 *
 * For example, "function" matches lambda and builtin_function_or_method.
 */
internal val IGNORED_TYPES_CONTAIN: List<String> = listOf("function")
