/*
 * Empty marker type for configurationDone arguments; it declares no properties.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface ConfigurationDoneArguments
