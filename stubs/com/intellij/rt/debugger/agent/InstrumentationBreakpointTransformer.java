// Stand-in for the debugger agent's breakpoint instrumentation. The debugger breaks in the methods
// below that it answers or listens to. This stand-in cannot rewrite bytecode, so a program calls
// instrument(...) and lineReached(...) by hand where the real agent would have woven its calls.
package com.intellij.rt.debugger.agent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstrumentationBreakpointTransformer {
  /** Written by the debugger: false while breakpoints are muted. */
  public static boolean isUnmutedState;

  /** Keeps String[][] and String[] loaded, so that the debugger can make the rows it answers with. */
  private static final String[][] ROW_TYPES = {{}};

  /** Instrumented "class:line" to the debugger's rows: id, 1-based line, method descriptor, parameter names. */
  private static final Map<String, List<String[]>> FRAGMENTS = new ConcurrentHashMap<>();

  /** The debugger makes this return the rows of the breakpoints in the class that it compiled. */
  public static String[][] requestInstrumentedInfo(String className) {
    return new String[0][];
  }

  public static void successfullyInstrumented(ClassLoader loader, int[] ids) {
  }

  public static void reportInstrumentationFailed(String message, int[] ids, byte[] userClassBytes) {
  }

  public static void reportIncorrectInstrumentation(String text, int id) {
  }

  public static void impossibleToInstrument(String reason, int id) {
  }

  public static boolean enterBreakpointCheck() {
    return isUnmutedState;
  }

  public static void checkIsDone() {
  }

  /** What the agent does when it transforms [cls], whose given lines are the ones it can weave a call into. */
  public static void instrument(Class<?> cls, int... lines) {
    List<Integer> installed = new ArrayList<>();
    for (String[] row : requestInstrumentedInfo(cls.getName())) {
      int id = Integer.parseInt(row[0]);
      if (Arrays.stream(lines).anyMatch(line -> line == Integer.parseInt(row[1]))) {
        FRAGMENTS.computeIfAbsent(cls.getName() + ":" + row[1], key -> new ArrayList<>()).add(row);
        installed.add(id);
      }
      else {
        impossibleToInstrument("No instrumentable code at line " + row[1], id);
      }
    }
    successfullyInstrumented(cls.getClassLoader(), installed.stream().mapToInt(Integer::intValue).toArray());
  }

  /** What the woven call does when [line] of [cls] is reached: calls its fragments with the named values (name, value, ...). */
  public static void lineReached(Class<?> cls, int line, Object... namesAndValues) {
    if (!enterBreakpointCheck()) return;
    try {
      for (String[] row : FRAGMENTS.getOrDefault(cls.getName() + ":" + line, List.of())) {
        int id = Integer.parseInt(row[0]);
        try {
          Class<?> fragment = Class.forName("Instrumentation$Generated$Condition$" + id, true, cls.getClassLoader());
          Method entry = Arrays.stream(fragment.getMethods()).filter(m -> m.getName().equals("invoke")).findFirst().orElseThrow();
          Object[] arguments = new Object[row.length - 3];
          for (int i = 0; i < arguments.length; i++) {
            int index = Arrays.asList(namesAndValues).indexOf(row[i + 3]);
            if (index < 0 || index % 2 != 0) throw new IllegalArgumentException("No value for " + row[i + 3]);
            arguments[i] = namesAndValues[index + 1];
          }
          entry.invoke(null, arguments);
        }
        catch (Exception | LinkageError e) {
          reportIncorrectInstrumentation((e instanceof InvocationTargetException ? e.getCause() : e).toString(), id);
        }
      }
    }
    finally {
      checkIsDone();
    }
  }
}
