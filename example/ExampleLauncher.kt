// The example's launcher: it does the host's part and no more. It makes a project, adds the line
// breakpoints given on its command line to example/Demo.java, starts a debug process on the demo and
// waits until the debuggee ends. Each argument is LINE:if:CONDITION or LINE:log:EXPRESSION (1-based line).
import com.intellij.debugger.DebuggerManagerEx
import com.intellij.debugger.engine.DebugProcessImpl
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.XExpression
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  val project = Project("example")
  for (argument in args) {
    val (line, kind, expression) = argument.split(":", limit = 3)
    // The 1-based line from the command line becomes the 0-based index given to addLineBreakpoint,
    // so 13 becomes 12.
    val breakpoint = DebuggerManagerEx.getInstanceEx(project).breakpointManager.addLineBreakpoint(File("example/Demo.java"), line.toInt() - 1)
    when (kind) {
      "if" -> breakpoint.xBreakpoint.conditionExpression = XExpression(expression)
      "log" -> breakpoint.xBreakpoint.logExpressionObject = XExpression(expression)
      else -> error("Unknown breakpoint kind '$kind' in '$argument'")
    }
  }
  // Blocks until the debuggee ends and exits with the value waitFor returns.
  exitProcess(DebugProcessImpl(project, "Demo").waitFor())
}
