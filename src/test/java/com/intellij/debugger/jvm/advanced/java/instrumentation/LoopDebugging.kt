/*
 * Drives one debug session of Loop for a test. Breakpoints are added to the project's breakpoint
 * manager first. Then run() starts the process, calls the test's callback at each pause and blocks
 * until the debuggee ends. Results are read afterwards from the session's recorded pauses, the
 * process output and the requests manager. The companion's views read the global recorders, so
 * they cover everything since the last clear.
 */
package com.intellij.debugger.jvm.advanced.java.instrumentation

import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.debugger.ui.breakpoints.LineBreakpoint
import com.intellij.internal.statistic.eventLog.VarargEventId
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XExpression
import java.io.File

/**
 * Does the host's part for the test debuggee Loop: a project with line breakpoints, a debug process
 * run to its end, and a user acting at each pause.
 */
class LoopDebugging {
  val project = Project("test")
  val session = XDebugSession()
  /**
   * Assigned in run() before waitFor, so pause callbacks can use it; reading it before run()
   * throws UninitializedPropertyAccessException.
   */
  lateinit var process: DebugProcessImpl

  /** A breakpoint on the 1-based [line] of Loop.java. */
  fun breakpoint(line: Int, condition: String? = null, log: String? = null): LineBreakpoint<*> =
    DebuggerManagerEx.getInstanceEx(project).breakpointManager.addLineBreakpoint(File("src/test/java/Loop.java"), line - 1).also {
      // Both expressions are always set and null clears one, so a breakpoint may be conditional,
      // logging, both or neither.
      it.xBreakpoint.conditionExpression = condition?.let(::XExpression)
      it.xBreakpoint.logExpressionObject = log?.let(::XExpression)
    }

  /** Runs Loop with [args] to its end; [atPause] gets each pause as "line:i". */
  fun run(args: String = "6 6", atPause: (String) -> Unit = {}): LoopDebugging {
    // Each call adds one more listener to the same session.
    session.addSessionListener(object : XDebugSessionListener {
      // The newest entry is the pause just made, already reduced to a form like "15:2".
      override fun sessionPaused() = atPause(pauses.last())
    })
    // The command line is the class name followed by args, for example "Loop 6 6 fail".
    process = DebugProcessImpl(project, "Loop $args", session)
    process.waitFor()
    return this
  }

  val pauses: List<String>
    get() = session.pauses.map { Regex("""^Loop.java:(\d+) .*\bi=(\d+)""").find(it)!!.destructured.let { (line, i) -> "$line:$i" } }

  fun printed(prefix: String) = process.output.lines().filter { it.startsWith(prefix) }

  /**
   * Null when the requests manager keeps no instrumentation for the breakpoint, as after an
   * expression change.
   */
  fun state(breakpoint: LineBreakpoint<*>) = process.requestsManager.getInstrumentationInfo(breakpoint) as InstrumentationBreakpointStateImpl?

  companion object {
    /** Each statistics event as its outcome, with "/detail" unless there is none. */
    fun outcomes() = VarargEventId.logged.map { event ->
      event.data["outcome"].toString() + (event.data["detailed_fail_reason"].takeIf { it != BreakpointInstrumentationFailDetails.NO_ADDITIONAL_DETAIL }?.let { "/$it" } ?: "")
    }

    fun errors() = Logger.records.filter { it.level == "ERROR" }
  }
}
