/*
 * Builds diagnostic records for instrumented breakpoints and turns instrumentation failures into
 * error logs and statistics events. A record keeps its context either as the element itself or as
 * a smart pointer, and the pointer form is made under a read action so it can be resolved later.
 * reportInstrumentationProblem is the common sink. It logs one error and attaches the user class
 * bytes. In internal mode it also attaches each context file's text once and each breakpoint's
 * expression. It then logs one statistics event per record.
 * reportExceptionFromInstrumentationCompilation sends compilation exceptions either to a
 * statistics count alone or to that sink.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.engine.evaluation.IncorrectCodeFragmentException
import com.intellij.debugger.engine.evaluation.TextWithImports
import com.intellij.lang.Language
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager

/**
 * The as? cast gives null when the text's file type is not a LanguageFileType, so the caller gets
 * null rather than an exception.
 */
fun languageFromTextWithImports(text: TextWithImports): Language? = (text.fileType as? LanguageFileType)?.language

/**
 * Keeps the element itself and no pointer, so contextElementFromPointer is always null for this
 * record and reports use the element as it was given.
 */
fun localDiagnosticInstrumentationData(
    language: Language,
    text: TextWithImports,
    project: Project,
    instrumentationKind: BreakpointInstrumentationKind,
    contextElement: PsiElement,
): DiagnosticInstrumentationData =
    DiagnosticInstrumentationDataImpl(language, text, project, instrumentationKind, contextElement, null)

/**
 * Returns the Impl type rather than the interface, so callers can reach contextElementPointer;
 * explicitContextElement is null, so reports find the element only through the pointer.
 */
fun diagnosticsInstrumentationDataWithPtr(
    language: Language,
    text: TextWithImports,
    project: Project,
    instrumentationKind: BreakpointInstrumentationKind,
    contextElement: PsiElement,
): DiagnosticInstrumentationDataImpl {
    // Creating a smart pointer needs read access. The pointer is stored instead of the element, so
    // the element can be re-resolved after PSI changes.
    val contextElementPointer = runReadActionBlocking {
        SmartPointerManager.getInstance(project).createSmartPsiElementPointer(contextElement)
    }
    return DiagnosticInstrumentationDataImpl(language, text, project, instrumentationKind, null, contextElementPointer)
}

/**
 * Shorthand for one record with no exception and no bytecode; listOfNotNull on this non-null value
 * always gives a one-item list, so the empty-list branch of the full overload is never taken from
 * here.
 */
internal inline fun <reified T : Any> T.reportInstrumentationProblem(
    message: String,
    diagnostic: DiagnosticInstrumentationData,
    statisticsDetail: BreakpointInstrumentationFailDetails?,
) {
    reportInstrumentationProblem(message, null, listOfNotNull(diagnostic), statisticsDetail)
}

/**
 * Reports diagnostic information from [diagnostics] items:
 * - as attachments array for [com.intellij.openapi.diagnostic.Logger.error]
 * - as detailed failure kind for [BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed]
 */
internal inline fun <reified T : Any> T.reportInstrumentationProblem(
    message: String,
    e: Throwable?,
    diagnostics: List<DiagnosticInstrumentationData>,
    statisticsDetail: BreakpointInstrumentationFailDetails?,
    userClassBytecode: List<Byte>? = null,
) {
    // With no records there is nothing to attach or count, so only the error is logged;
    // statisticsDetail appears only in the message text, and no statistics event is logged.
    if (diagnostics.isEmpty()) {
        thisLogger().error("(No instrumentation diagnostics) $message : statisticsDetail = $statisticsDetail", e)
        return
    }
    // The order here is the order in the report: bytecode first, then per record its file text (if
    // not yet attached) and its fragment, which the agent-failure test checks exactly.
    val attachments = mutableListOf<Attachment>()
    // Bytecode is attached even outside internal mode, so such a report still takes the
    // attachments branch at the end; bytes {1, 2} give the text "1, 2".
    userClassBytecode?.let {
        // Bytes are attached as comma-separated decimal values.
        attachments.add(Attachment("user_class_bytecode.class", userClassBytecode.joinToString()).apply { isIncluded = true })
    }
    // File texts and expressions are attached only in internal mode; otherwise the bytecode is the
    // only possible attachment.
    if (ApplicationManager.getApplication().isInternal) {
        // Typed Any because a key is a VirtualFile or, when there is none, a PsiFile.
        val reportedFiles = mutableSetOf<Any>()
        // Resolving the pointer and reading file text need read access.
        runReadActionBlocking {
            for ((index, diagnostic) in diagnostics.withIndex()) {
                // The index suffix is added only when there are several diagnostics, e.g.
                // "code_fragment_A.java_12_id_2.txt".
                val attachmentNameSuffix = if (diagnostics.size == 1) "" else "_${index + 1}"
                // The explicit element wins; for a pointer record the pointer is resolved here,
                // and a pointer whose element is gone gives null, leaving file name and line
                // unknown.
                val contextElement = diagnostic.explicitContextElement ?: diagnostic.contextElementFromPointer
                val containingFile = contextElement?.containingFile
                // With no file the name is null, and the fragment attachment is then named like
                // "code_fragment_null_-1_id.txt".
                val fileName = containingFile?.name
                // Several diagnostics may share one file. The key makes each file's full text be
                // attached once, while a code fragment is still attached per diagnostic.
                if (containingFile != null && reportedFiles.add(reportedFileKey(containingFile))) {
                    attachments.add(
                        Attachment(
                            "opened_file_contents_${fileName}.txt",
                            containingFile.text
                        ).apply {
                            isIncluded = true
                        }
                    )
                }
                // Comes from the context element, not from the expression text, and is -1 when the
                // element, its file or a usable offset is missing.
                val breakpointLine = breakpointLine(contextElement)
                attachments.add(
                    Attachment(
                        "code_fragment_${fileName}_${breakpointLine}_id${attachmentNameSuffix}.txt",
                        diagnostic.text.text
                    ).apply {
                        isIncluded = true
                    }
                )
            }
        }
    }
    // Statistics are logged once per diagnostic, whether or not the application is internal.
    statisticsDetail?.let {
        // Each event takes its own record's project, kind and language but the same detail; a null
        // statisticsDetail logs no event at all.
        diagnostics.forEach {
            BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
                it.project,
                it.instrumentationKind,
                statisticsDetail,
                it.language
            )
        }
    }
    if (attachments.isEmpty()) {
        // Without attachments, a fresh Throwable still gives the report a stack trace when no
        // exception was passed.
        thisLogger().error(message, e ?: Throwable(message))
    } else {
        // Here e is passed as given, possibly null, and no Throwable is made up, unlike the branch
        // above.
        thisLogger().error(message, e, *attachments.toTypedArray())
    }
}

/**
 * Prefers the original file's virtual file, so a copy of a file maps to the same key as its
 * source; a file with no virtual file falls back to the original PsiFile object itself.
 */
@PublishedApi
internal fun reportedFileKey(file: PsiFile): Any =
    file.originalFile.virtualFile ?: file.virtualFile ?: file.originalFile

@PublishedApi
internal fun breakpointLine(contextElement: PsiElement?): Int {
    // Each guard returns -1 early, so callers see one value for every way the line can be unknown,
    // as the fragment attachment name shows.
    val source = contextElement ?: return -1
    val containingFile = source.containingFile ?: return -1
    val offset = source.textOffset
    if (offset < 0) return -1

    // Converts the 0-based line to 1-based. For example, an offset on the third line gives 2 and
    // then 3. Returns -1 when the line cannot be determined.
    return StringUtil.offsetToLineNumber(containingFile.text, offset).takeIf { it >= 0 }?.plus(1) ?: -1
}

/**
 * Invalid user code is only counted in statistics; any other exception is reported as an "Internal compiler error".
 */
internal inline fun <reified T : Any> T.reportExceptionFromInstrumentationCompilation(
    e: Throwable,
    diagnostic: DiagnosticInstrumentationData,
) {
    // ProcessCanceledException must propagate so cancellation works; logging it as an error would
    // swallow it.
    if (e is ProcessCanceledException) throw e
    // In the test, a condition like "i +" that the compiler rejects takes this path: it is counted
    // as INCORRECT_USER_CODE and no error is logged.
    val isJustInvalidUserCode = e is IncorrectCodeFragmentException
    if (isJustInvalidUserCode) BreakpointInstrumentationStatisticsCollector.logDetailedInstrumentationFailed(
        diagnostic.project, diagnostic.instrumentationKind, BreakpointInstrumentationFailDetails.INCORRECT_USER_CODE, diagnostic.language
    )
    else {
        // Anything else goes through the full reporter with a one-item list. It is logged as an
        // error, with attachments in internal mode, and counted as INTERNAL_COMPILER_ERROR.
        reportInstrumentationProblem("Internal compiler error", e, listOf(diagnostic), BreakpointInstrumentationFailDetails.INTERNAL_COMPILER_ERROR)
    }
}
