package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Valid values used in the initialize.pathFormat field. The default is "path"
 * => If both pathFormat and supportsPathsInUris are specified "uri" wins and
 * other values are ignored.
 */
class PathFormat {
    /**
     * The values are plain strings matched against the protocol field, so renaming a constant's
     * value breaks compatibility with adapters.
     */
    companion object {
        /** The debug adapter supports only file system paths.  */
        const val PATH = "path"

        /** The debug adapter supports only file URIs.  */
        const val URI = "uri"
    }
}
