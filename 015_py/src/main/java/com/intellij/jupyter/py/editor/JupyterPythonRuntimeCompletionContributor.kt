/*
 * Turns the "matches" array of a Jupyter completion reply into insertion strings for a Python
 * editor. getCompletionMatches decodes each JSON entry and drops magics. It strips the typed
 * qualifier and closing quotes, then getLastFileOfPath cuts path-like entries down to their last
 * name. Empty results and duplicates are removed.
 */
package com.intellij.jupyter.py.editor

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyLiteralExpression
import java.nio.file.InvalidPathException
import java.nio.file.Path

/**
 * A string that is already a single name is kept. A longer path gives its last name only inside a
 * literal, otherwise an empty string that the caller drops. For example, "a/b.txt" gives "b.txt"
 * in a literal. Strings that do not parse as a path pass through unchanged.
 */
private fun getLastFileOfPath(completion: String, insideLiteral: Boolean): String {
  return try {
    val file = Path.of(completion).fileName.toString()
    if (file == completion) file
    else if (insideLiteral) file
    else ""
  }
  catch (ex: InvalidPathException) {
    completion
  }
}

internal fun getCompletionMatches(message: JupyterMessage,
                                  qualifier: String?,
                                  parent: PsiElement): List<String>? {
  // Returns null, not an empty list, when the reply has no matches array.
  val matches = message.messageContent["matches"] as? ArrayNode ?: return null
  val qLength = qualifier?.length ?: 0
  val insideLiteral = parent is PyLiteralExpression

  return matches.asSequence()
    .map { it.toString() }
    .mapNotNull {
      // toString renders each node as JSON text, so this cuts the enclosing quotes while escapes
      // such as \" remain.
      val s = it.substring(1, it.length - 1)
      var completion = s.trim()
      // Entries starting with % are skipped.
      if (completion.startsWith("%")) return@mapNotNull null

      if (qualifier != null) {
        // Qualifier "os" turns "os.path" into ".path" here and into "path" on the next line.
        if (completion.startsWith(qualifier)) completion = completion.substring(qLength)
        if (completion.startsWith(".")) completion = completion.substring(1)
      }

      if (insideLiteral) {
        // Drops a trailing escaped quote (backslash plus quote, two characters) or a single plain
        // quote.
        if (completion.endsWith("\\\"")) completion = completion.dropLast(2)
        else if (completion.endsWith("'") || completion.endsWith("\"")) completion = completion.substring(0, completion.length - 1)
      }

      completion = getLastFileOfPath(completion, insideLiteral)

      if (completion.isEmpty()) null
      else completion
    }.toList()
    .distinct()
}
