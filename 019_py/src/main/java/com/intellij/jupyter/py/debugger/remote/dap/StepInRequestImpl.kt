/*
 * Concrete step-in request; it requires StepInArgumentsImpl, though the interface exposes
 * StepInArguments.
 */
package com.intellij.jupyter.py.debugger.remote.dap

internal data class StepInRequestImpl(override val seq: Int, override val arguments: StepInArgumentsImpl) : StepInRequest
