// Stand-in for the host's version of a document shared between frontend and backend.
package com.jetbrains.rd.ide.model

data class RdDocumentVersion(val value: Int)
