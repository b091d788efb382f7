// Stand-in for the host IDE's compiling evaluator: code fragments are compiled in memory with
// javax.tools against the current class path, and the classes are defined in the debuggee with
// ClassLoader.defineClass invoked through JDI on the event thread.
package com.intellij.debugger.ui.impl.watch

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.evaluation.EvaluationContextImpl
import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.openapi.compiler.ClassObject
import com.sun.jdi.ClassLoaderReference
import com.sun.jdi.ClassType
import com.sun.jdi.ObjectReference
import java.io.ByteArrayOutputStream
import java.net.URI
import javax.tools.DiagnosticCollector
import javax.tools.FileObject
import javax.tools.ForwardingJavaFileManager
import javax.tools.JavaFileManager
import javax.tools.JavaFileObject
import javax.tools.SimpleJavaFileObject
import javax.tools.ToolProvider

object CompilingEvaluator {
  /** Compiles the Java [source] of the top-level class [className]; javac's errors throw [IncorrectCodeFragmentException]. */
  fun compile(className: String, source: String): List<ClassObject> {
    val compiler = ToolProvider.getSystemJavaCompiler()
    val classes = mutableListOf<ClassObject>()
    val fileManager = object : ForwardingJavaFileManager<JavaFileManager>(compiler.getStandardFileManager(null, null, null)) {
      override fun getJavaFileForOutput(location: JavaFileManager.Location, name: String, kind: JavaFileObject.Kind, sibling: FileObject?) =
        object : SimpleJavaFileObject(URI.create("mem:///$name.class"), kind) {
          override fun openOutputStream() = object : ByteArrayOutputStream() {
            override fun close() {
              classes += ClassObject(name, toByteArray())
            }
          }
        }
    }
    val sourceFile = object : SimpleJavaFileObject(URI.create("mem:///$className.java"), JavaFileObject.Kind.SOURCE) {
      override fun getCharContent(ignoreEncodingErrors: Boolean) = source
    }
    val diagnostics = DiagnosticCollector<JavaFileObject>()
    val options = listOf("-g", "-proc:none", "-cp", System.getProperty("java.class.path"))
    if (!compiler.getTask(null, fileManager, diagnostics, options, null, listOf(sourceFile)).call()) {
      throw IncorrectCodeFragmentException(diagnostics.diagnostics.joinToString("\n") { it.getMessage(null) })
    }
    return classes
  }

  /** Defines each of [classes] in [classLoader]; [className] and [flag] are not used here. */
  fun defineClassesForEvaluation(
    classes: Collection<ClassObject>,
    context: EvaluationContextImpl,
    process: DebugProcess,
    classLoader: ClassLoaderReference,
    className: String,
    flag: Boolean,
  ) {
    val vm = classLoader.virtualMachine()
    val thread = context.suspendContext.eventThread!!
    val loaderType = vm.classesByName("java.lang.ClassLoader").single() as ClassType
    val defineClass = loaderType.concreteMethodByName("defineClass", "(Ljava/lang/String;[BII)Ljava/lang/Class;")
    for (cls in classes) {
      val bytes = (process as DebugProcessImpl).mirrorOfArray("byte[]", cls.content.map(vm::mirrorOf), thread)
      val arguments = listOf(vm.mirrorOf(cls.className), bytes, vm.mirrorOf(0), vm.mirrorOf(cls.content.size))
      classLoader.invokeMethod(thread, defineClass, arguments, ObjectReference.INVOKE_SINGLE_THREADED)
    }
  }
}
