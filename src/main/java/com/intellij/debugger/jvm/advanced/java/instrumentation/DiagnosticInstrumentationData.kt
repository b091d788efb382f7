/*
 * Holds what a failure report needs about one instrumented breakpoint: its expression, language,
 * project, kind and place in the source. The implementation keeps the place either as an element
 * or as a smart pointer, and each read of contextElementFromPointer resolves the pointer anew.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.SmartPsiElementPointer

/**
 * What is known of one instrumented breakpoint for reports: its expression and where it stands.
 */
interface DiagnosticInstrumentationData {
  val language: Language
  val text: TextWithImports
  val project: Project
  val instrumentationKind: BreakpointInstrumentationKind
  val explicitContextElement: PsiElement?
  val contextElementFromPointer: PsiElement?
}

class DiagnosticInstrumentationDataImpl(
  override val language: Language,
  override val text: TextWithImports,
  override val project: Project,
  override val instrumentationKind: BreakpointInstrumentationKind,
  override val explicitContextElement: PsiElement?,
  val contextElementPointer: SmartPsiElementPointer<PsiElement>?,
) : DiagnosticInstrumentationData {
  /**
   * Null when there is no pointer or the pointed element no longer exists; the reporter reads it
   * inside a read action.
   */
  override val contextElementFromPointer: PsiElement?
    get() = contextElementPointer?.element
}
