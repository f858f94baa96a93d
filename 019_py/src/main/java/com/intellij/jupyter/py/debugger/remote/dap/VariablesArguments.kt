package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Arguments for a variables request; start and count page through children, and a count of zero or
 * null fetches all of them.
 */
interface VariablesArguments {

    /**
     * The reference to the variable container.
     */
    val variablesReference: Int

    /**
     * Optional filter to limit the child variables to either named or indexed.
     * If omitted, both types are fetched.
     */
    val filter: VariablesFilter?

    /**
     * The index of the first variable to return; if omitted children start at 0.
     */
    val start: Int?

    /**
     * The number of variables to return. If count is missing or 0, all variables are returned.
     */
    val count: Int?

    /**
     * Specifies details on how to format the Variable values.
     */
    val format: ValueFormat?
}
