// Stand-in for the debugger agent that runs in the debuggee. The host launches the debuggee through
// this class's main, which stands in for the agent's premain: the agent is set up before the program.
package com.intellij.rt.debugger.agent;

import java.util.Arrays;

public class DebuggerAgent {
  public static int BREAKPOINT_INSTRUMENTATION_CURRENT_VERSION = 6;
  public static int BREAKPOINT_INSTRUMENTATION_MIN_VERSION = 6;

  public static void main(String[] args) throws Exception {
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object)Arrays.copyOfRange(args, 1, args.length));
  }
}
