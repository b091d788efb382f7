// Test debuggee: a loop whose lines 15 to 17 are instrumentable: each starts with the call that the
// agent would weave in, here by hand; line 17 passes no values. The first two arguments are the
// agent's versions; a third one makes the debuggee first act as an agent that fails ("fail",
// "failWithBytes") or reports an unknown id ("unknown").
import com.intellij.rt.debugger.agent.DebuggerAgent;
import com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer;

public class Loop {
  public static void main(String[] args) {
    // Both version fields are set before any agent call below. For example, "7 5" gives current
    // version 7 and minimum version 5.
    DebuggerAgent.BREAKPOINT_INSTRUMENTATION_CURRENT_VERSION = Integer.parseInt(args[0]);
    DebuggerAgent.BREAKPOINT_INSTRUMENTATION_MIN_VERSION = Integer.parseInt(args[1]);
    // The report runs before instrument(...), so the engine receives it before any line is
    // registered.
    if (args.length > 2) report(args[2]);
    InstrumentationBreakpointTransformer.instrument(Loop.class, 15, 16, 17);
    for (int i = 0; i < 4; i++) {
      // Only i is passed, so a fragment on these lines can read i but never next.
      InstrumentationBreakpointTransformer.lineReached(Loop.class, 15, "i", i); int next = i + 1;
      InstrumentationBreakpointTransformer.lineReached(Loop.class, 16, "i", i); next++;
      // No values are passed, so a condition here that names i finds nothing; the test expects "No
      // value for i" at each of the four hits.
      InstrumentationBreakpointTransformer.lineReached(Loop.class, 17); System.out.println("pass " + i);
      System.out.println("next " + next);
    }
  }

  private static void report(String mode) {
    if (mode.equals("unknown")) {
      // An id no breakpoint has, sent without asking for rows first; the test expects an error
      // naming 999.
      InstrumentationBreakpointTransformer.impossibleToInstrument("unknown", 999);
      return;
    }
    // Rows are requested first so that the failure names the ids the engine just compiled, such as
    // 0 and 1 for two breakpoints.
    String[][] rows = InstrumentationBreakpointTransformer.requestInstrumentedInfo(Loop.class.getName());
    int[] ids = new int[rows.length];
    for (int i = 0; i < rows.length; i++) ids[i] = Integer.parseInt(rows[i][0]);
    // Only failWithBytes sends bytes, here {1, 2}; every other mode passes null.
    InstrumentationBreakpointTransformer.reportInstrumentationFailed("cannot weave", ids, mode.equals("failWithBytes") ? new byte[]{1, 2} : null);
  }
}
