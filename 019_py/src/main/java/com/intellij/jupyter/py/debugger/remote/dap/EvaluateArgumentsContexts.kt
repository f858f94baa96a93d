package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Holds string constants for the evaluate request's context field; it has no instance state.
 */
class EvaluateArgumentsContexts {
  companion object {
    /**
     * Context value "variables"; unlike the other constants it carries no doc comment saying where
     * it is used.
     */
    const val VARIABLES: kotlin.String = "variables"
    /** evaluate is run in a watch. */
    const val WATCH: kotlin.String = "watch"
    /** evaluate is run from REPL console. */
    const val REPL: kotlin.String = "repl"
    /** evaluate is run from a data hover. */
    const val HOVER: kotlin.String = "hover"
    /** evaluate is run to generate the value that will be stored in the clipboard.
        The attribute is only honored by a debug adapter if the capability 'supportsClipboardContext' is true. */
    const val CLIPBOARD: kotlin.String = "clipboard"
  }
}
