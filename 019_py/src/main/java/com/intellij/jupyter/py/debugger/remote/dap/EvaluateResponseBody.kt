package com.intellij.jupyter.py.debugger.remote.dap

/**
 * The EvaluateResponseBody interface represents the response body of an EvaluateResponse message in DAP,
 * which contains the result of evaluating the expression requested in an EvaluateRequest message.
 * This interface defines an EvaluateResponseBody object with the following properties:
 * - result: The result of the evaluated expression.
 * - type: The type of the result.
 * - presentationHint: A VariablePresentationHint object that provides hints to the IDE about how to display the value.
 * - variablesReference: The reference to the variable container, which can be used to access the values of the properties of the result.
 * - namedVariables: If the result represents a structured variable, this is count of its named child variables.
 * - indexedVariables: If the result represents a structured variable, this is count of its indexed child variables.
 * - memoryReference: A reference that identifies a memory location where the variable's value is stored.
 */
interface EvaluateResponseBody {
  /**
   * Always present, even when the value is structured; the children are reached through
   * variablesReference.
   */
  val result: String
  /**
   * Null when the adapter does not report a type.
   */
  val type: String?
  val presentationHint: VariablePresentationHint?
  val variablesReference: Int
  /**
   * The child counts and memoryReference stay null when the adapter omits them.
   */
  val namedVariables: Int?
  val indexedVariables: Int?
  val memoryReference: Int?
}
