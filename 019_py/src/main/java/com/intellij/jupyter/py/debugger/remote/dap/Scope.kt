package com.intellij.jupyter.py.debugger.remote.dap

/**
 * A Scope is a named container for variables. Optionally a scope can map to a source or a range within a source.
 */
interface Scope {
    /** Name of the scope such as 'Arguments', 'Locals', or 'Registers'. This string is shown in the UI as is and
     * must be translated. */
    val name: String

    /** An optional hint for how to present this scope in the UI. If this attribute is missing, the scope is shown
     * with a generic UI. Values: 'arguments', 'locals', 'registers', etc. */
    val presentationHint: String?

    /** The variables of this scope can be retrieved by passing the value of variablesReference
     * to the VariablesRequest. */
    val variablesReference: Int

    /** The number of named variables in this scope. The client can use this optional information to present the variables
     * in a paged UI and fetch them in chunks. */
    val namedVariables: Int?

    /** The number of indexed variables in this scope. The client can use this optional information to present the variables
     * in a paged UI and fetch them in chunks. */
    val indexedVariables: Int?

    /** If true, the number of variables in this scope is large or expensive to retrieve. */
    val expensive: Boolean

    /** Optional source for this scope. */
    val source: Source?

    /** Optional start line of the range covered by this scope. */
    val line: Int?

    /** Optional start column of the range covered by this scope. */
    val column: Int?

    /** Optional end line of the range covered by this scope. */
    val endLine: Int?

    /** Optional end column of the range covered by this scope. */
    val endColumn: Int?
}
