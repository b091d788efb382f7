// The example's demo program. The debugger agent stand-in cannot rewrite bytecode, so the calls that
// the real agent would weave in are written here by hand: instrument(...) when the class starts and
// lineReached(...) at the start of each instrumentable line (11 and 13).
import com.intellij.rt.debugger.agent.InstrumentationBreakpointTransformer;

public class Demo {
  public static void main(String[] args) {
    InstrumentationBreakpointTransformer.instrument(Demo.class, 11, 13);
    int sum = 0;
    for (int i = 0; i < 10; i++) {
      // The arguments are evaluated before sum += i runs, so on pass i the sum passed is that of
      // 0..i-1, which is 0 on the first pass.
      InstrumentationBreakpointTransformer.lineReached(Demo.class, 11, "i", i, "sum", sum); sum += i;
      String text = "i=" + i;
      InstrumentationBreakpointTransformer.lineReached(Demo.class, 13, "i", i, "sum", sum, "text", text); System.out.println(text);
    }
    System.out.println("sum = " + sum);
  }
}
