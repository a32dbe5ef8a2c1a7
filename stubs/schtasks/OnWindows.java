/*
 * Stand-in for a Windows host: runs a main class with os.name reporting "Windows 10", so code that
 * asks the Task Scheduler (through the schtasks stand-in beside this file) runs here. The JDK
 * picks its process launcher from os.name once, so a first process is started before the switch.
 *
 * java -cp CLASSPATH stubs/schtasks/OnWindows.java MAIN_CLASS [ARGS...]
 */
public class OnWindows {
    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        System.setProperty("os.name", "Windows 10");
        Class.forName(args[0]).getMethod("main", String[].class)
            .invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
    }
}
