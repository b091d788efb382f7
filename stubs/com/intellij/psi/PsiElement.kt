// Stand-in for the host IDE platform's PSI: a Java file's statements, the class that holds each and
// the local variables visible there come from javac's tree API (com.sun.source) on the file's text.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.sun.source.tree.BlockTree
import com.sun.source.tree.ClassTree
import com.sun.source.tree.StatementTree
import com.sun.source.tree.Tree
import com.sun.source.util.JavacTask
import com.sun.source.util.TreePath
import com.sun.source.util.TreePathScanner
import com.sun.source.util.Trees
import java.io.File
import javax.lang.model.element.ElementKind
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject
import javax.tools.ToolProvider

/**
 * Unlike the platform's PsiElement, which is an interface, this stub is a class that carries its
 * holding class and visible locals as fields fixed when it is made.
 */
open class PsiElement(
  private val file: PsiFile?,
  val textOffset: Int,
  /** Binary name of the class that holds this element. */
  val containingClassName: String? = null,
  /** Local variables visible at this element, in scope order: name to erased type. */
  val visibleLocals: Map<String, String> = emptyMap(),
) {
  open val containingFile: PsiFile? get() = file
}

class PsiFile(private val file: File) : PsiElement(null, 0) {
  override val containingFile: PsiFile get() = this
  val originalFile: PsiFile get() = this
  val virtualFile: File? get() = file
  val name: String get() = file.name
  val text: String by lazy { file.readText() }

  /** The first statement that starts on each 0-based line. */
  private val statements: Map<Int, PsiElement> by lazy {
    val source = object : SimpleJavaFileObject(file.toURI(), JavaFileObject.Kind.SOURCE) {
      override fun getCharContent(ignoreEncodingErrors: Boolean) = text
    }
    val options = listOf("-proc:none", "-cp", System.getProperty("java.class.path"))
    val task = ToolProvider.getSystemJavaCompiler().getTask(null, null, {}, options, null, listOf(source)) as JavacTask
    val unit = task.parse().single()
    task.analyze()
    val trees = Trees.instance(task)
    val localKinds = setOf(ElementKind.LOCAL_VARIABLE, ElementKind.PARAMETER, ElementKind.EXCEPTION_PARAMETER, ElementKind.RESOURCE_VARIABLE)
    val result = HashMap<Int, PsiElement>()
    object : TreePathScanner<Unit, Unit>() {
      override fun scan(tree: Tree?, p: Unit?): Unit? {
        if (tree is StatementTree && tree !is BlockTree && tree !is ClassTree) {
          val offset = trees.sourcePositions.getStartPosition(unit, tree)
          val line = unit.lineMap.getLineNumber(offset).toInt() - 1
          if (line !in result) {
            val scope = trees.getScope(TreePath(currentPath, tree))
            val locals = generateSequence(scope) { it.enclosingScope }.flatMap { it.localElements }
              .filter { it.kind in localKinds }.distinctBy { it.simpleName }
              .associate { it.simpleName.toString() to task.types.erasure(it.asType()).toString() }
            result[line] = PsiElement(this@PsiFile, offset.toInt(), task.elements.getBinaryName(scope.enclosingClass).toString(), locals)
          }
        }
        return super.scan(tree, p)
      }
    }.scan(TreePath(unit), null)
    result
  }

  fun findStatementAt(line: Int): PsiElement? = statements[line]
}

/**
 * Holds the element as given and never updates it, unlike the platform's pointer, which follows
 * the element through edits.
 */
class SmartPsiElementPointer<E : PsiElement>(val element: E?)

class SmartPointerManager private constructor() {
  fun <E : PsiElement> createSmartPsiElementPointer(element: E) = SmartPsiElementPointer(element)

  companion object {
    private val instance = SmartPointerManager()

    // The project is ignored and one manager is shared, unlike the platform, which keeps one
    // manager per project.
    fun getInstance(project: Project): SmartPointerManager = instance
  }
}
