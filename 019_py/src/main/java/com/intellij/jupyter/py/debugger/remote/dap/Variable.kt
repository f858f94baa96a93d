package com.intellij.jupyter.py.debugger.remote.dap

/**
 * A Variable is a name/value pair.
 * Optionally a variable can have a 'type' that is shown if space permits or when hovering over the variable's name.
 * An optional 'kind' is used to render additional properties of the variable, e.g. different icon in the UI.
 * If the value is structured (has children), a handle is provided to retrieve the children with the VariablesRequest.
 * If the number of named or indexed children is large, the numbers should be returned via the optional
 * 'namedVariables' and 'indexedVariables' attributes.
 * The client can use this optional information to present the children in a paged UI and fetch them in chunks.
 */
interface Variable {

    /**
     * The variable's name.
     */
    val name: String

    /**
     * The variable's value.
     * This can be a multi-line text, e.g. for a function the body of a function.
     */
    val value: String

    /**
     * The type of the variable's value.
     * Typically shown in the UI when hovering over the value.
     */
    val type: String?

    /**
     * Properties of a variable that can be used to determine how to render the variable in the UI.
     */
    val presentationHint: VariablePresentationHint?

    /**
     * Optional evaluatable name of this variable which can be passed to the 'EvaluateRequest'
     * to fetch the variable's value.
     */
    val evaluateName: String?

    /**
     * If variablesReference is > 0, the variable is structured and its children can be retrieved
     * by passing variablesReference to the VariablesRequest.
     */
    val variablesReference: Int

    /**
     * The number of named child variables.
     * The client can use this optional information to present the children in a paged UI and fetch them in chunks.
     */
    val namedVariables: Int?

    /**
     * The number of indexed child variables.
     * The client can use this optional information to present the children in a paged UI and fetch them in chunks.
     */
    val indexedVariables: Int?

    /**
     * Optional memory reference for the variable if the variable represents executable code, such as a function pointer.
     */
    val memoryReference: String?
}
