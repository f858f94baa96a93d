// Stand-in for the host Python debugger's loader of the objects that refer to a value.
package com.jetbrains.python.debugger;

public class PyReferrersLoader {
}
