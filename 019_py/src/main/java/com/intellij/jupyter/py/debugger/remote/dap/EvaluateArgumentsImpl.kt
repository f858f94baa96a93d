/*
 * Holds an evaluate request's arguments as an immutable value, where only expression is required
 * and others default to null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonIgnore

data class EvaluateArgumentsImpl(
    override val expression: String,
    override val frameId: Int? = null,
    override val context: String? = null,
    // Not serialized into the request
    @JsonIgnore override val format: ValueFormat? = null
) : EvaluateArguments
