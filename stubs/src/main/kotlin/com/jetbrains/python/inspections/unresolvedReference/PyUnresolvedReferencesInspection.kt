// Stand-in for the Python plug-in's inspection of unresolved references. The names a file's code reads but neither binds
// nor imports, and that are no builtins, are found by the SDK's interpreter (its ast module, each piece of code between
// a template's text on its own); where the interpreter can import a module of that name from a file, the problem's fix
// imports it, and the fixes of Pythonid.unresolvedReferenceQuickFixProvider are added.
package com.jetbrains.python.inspections.unresolvedReference

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiReference
import com.intellij.psi.templateLanguages.OuterLanguageElementImpl
import com.intellij.psi.util.QualifiedName
import com.jetbrains.python.codeInsight.imports.AutoImportQuickFix
import com.jetbrains.python.inspections.PyUnresolvedReferenceQuickFixProvider
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.psi.PyFile
import com.jetbrains.python.psi.PyReferenceExpression
import com.jetbrains.python.psi.PyUtil
import com.jetbrains.python.sdk.pythonSdk
import java.util.concurrent.TimeUnit

class PyUnresolvedReferencesInspection {
  /** The file's unresolved names, each with its fixes. */
  fun checkFile(file: PsiFile): Array<ProblemDescriptor> {
    val interpreter = file.project.pythonSdk?.homePath ?: return emptyArray()
    val text = file.text
    // the pieces of code between the template's text (outer elements), with their offsets
    val outers = file.children.filterIsInstance<OuterLanguageElementImpl>().map { it.textRange }
    val chunks = listOf(0) + outers.map { it.endOffset }
    val ends = outers.map { it.startOffset } + text.length
    val process = ProcessBuilder(interpreter, "-c", SCRIPT).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    process.outputStream.use { out -> out.write(chunks.indices.joinToString("\u0000") { text.substring(chunks[it], ends[it]) }.toByteArray()) }
    val output = process.inputStream.readAllBytes().decodeToString()
    if (!process.waitFor(20, TimeUnit.SECONDS) || process.exitValue() != 0) return emptyArray()
    return output.lines().filter { it.isNotEmpty() }.map { it.split('\t') }.mapNotNull { (chunk, offset, name, origin) ->
      val element = PyUtil.findElementAtOffset(file, chunks[chunk.toInt()] + offset.toInt())?.parent as? PyReferenceExpression
                    ?: return@mapNotNull null
      val fixes = mutableListOf<LocalQuickFix>()
      val module = origin.takeIf { it.isNotEmpty() }?.let { LocalFileSystem.getInstance().findFileByPath(it) }?.let { PsiManager.getInstance(file.project).findFile(it) as? PyFile }
      if (module != null) {
        fixes += AutoImportQuickFix(element, PyReferenceExpression::class.java, name, false).apply {
          addImport(module, module, null, QualifiedName.fromDottedString(name), null)
        }
      }
      val reference = object : PsiReference {
        override fun getElement(): PsiElement = element
        override fun resolve(): PsiElement? = null
      }
      PyUnresolvedReferenceQuickFixProvider.EP_NAME.extensionList.forEach { it.registerQuickFixes(reference, fixes) }
      object : ProblemDescriptor {
        override fun getPsiElement(): PyElement = element
        override fun getFixes(): Array<LocalQuickFix> = fixes.toTypedArray()
      }
    }.toTypedArray()
  }

  /**
   * The script pools bound names over the whole file, so a name bound in any scope or piece counts
   * as bound everywhere; the host resolves each name in its own scope.
   */
  private companion object {
    /**
     * Reads pieces of code parted by NUL; prints a line "piece, UTF-16 offset in it, name, module file or nothing" (by tabs) for
     * each name read and never bound.
     */
    val SCRIPT = """
import ast, builtins, importlib.util, sys
trees = []
for index, code in enumerate(sys.stdin.buffer.read().decode().split('\0')):
    try:
        trees.append((index, code, ast.parse(code)))
    except SyntaxError:
        pass
bound = set(dir(builtins))
for _, _, tree in trees:
    for n in ast.walk(tree):
        if isinstance(n, ast.Name) and not isinstance(n.ctx, ast.Load): bound.add(n.id)
        elif isinstance(n, (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)): bound.add(n.name)
        elif isinstance(n, ast.alias): bound.add((n.asname or n.name).split('.')[0])
        elif isinstance(n, ast.arg): bound.add(n.arg)
        elif isinstance(n, ast.ExceptHandler) and n.name: bound.add(n.name)
for index, code, tree in trees:
    lines = code.splitlines(keepends=True)
    line_starts = [0]
    for line in lines: line_starts.append(line_starts[-1] + len(line))
    for n in ast.walk(tree):
        if isinstance(n, ast.Name) and isinstance(n.ctx, ast.Load) and n.id not in bound:
            column = len(lines[n.lineno - 1].encode()[:n.col_offset].decode())
            offset = len(code[:line_starts[n.lineno - 1] + column].encode('utf-16-le')) // 2
            try:
                spec = importlib.util.find_spec(n.id)
            except (ImportError, ValueError):
                spec = None
            print(index, offset, n.id, spec.origin if spec and spec.has_location else '', sep='\t')
"""
  }
}
