// Stand-in for the host GitHub plug-in's request to create a gist: its files.
package org.jetbrains.plugins.github.api.data.request

class GithubGistRequest(val description: String, val files: List<FileContent>, val isPublic: Boolean) {
  data class FileContent(val fileName: String, val content: String)
}
