// Stand-in for the host IDE's evaluation types: contexts, expression texts and the error of code
// that does not compile.
package com.intellij.debugger.engine.evaluation

import com.intellij.debugger.engine.DebugProcess
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.engine.SuspendContextImpl
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.xdebugger.XExpression
import com.sun.jdi.StackFrame

interface EvaluationContext {
  val debugProcess: DebugProcess
}

class EvaluationContextImpl(val suspendContext: SuspendContextImpl, val frameProxy: StackFrame) : EvaluationContext {
  override val debugProcess: DebugProcessImpl get() = suspendContext.debugProcess
}

interface TextWithImports {
  val text: String
  val fileType: LanguageFileType?
}

data class TextWithImportsImpl(override val text: String) : TextWithImports {
  /**
   * The file type is always Java here, and the expression's imports and language are dropped;
   * IntelliJ takes both from the XExpression.
   */
  override val fileType: LanguageFileType get() = LanguageFileType.Java

  companion object {
    fun fromXExpression(expression: XExpression?): TextWithImports? = expression?.let { TextWithImportsImpl(it.expression) }
  }
}

class IncorrectCodeFragmentException(message: String) : Exception(message)
