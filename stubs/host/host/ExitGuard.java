// Stands in for the Android process ending: System.exit / Runtime.exit from the app is refused with an
// ExitGuard.Exited error and counted instead of stopping the test JVM (surefire's own exit still works).
// Being an Error, it passes the app's catch (Exception) blocks, so no code after an exit runs.
package host;

import java.security.Permission;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExitGuard extends SecurityManager {
  private static final AtomicInteger EXITS = new AtomicInteger();

  /** Installs the guard once (needs -Djava.security.manager=allow). */
  public static synchronized void install() {
    if (!(System.getSecurityManager() instanceof ExitGuard)) System.setSecurityManager(new ExitGuard());
  }

  /** How many times the app tried to end the process since the last reset(). */
  public static int exited() { return EXITS.get(); }

  public static void reset() { EXITS.set(0); }

  @Override public void checkExit(int status) {
    for (StackTraceElement e : Thread.currentThread().getStackTrace())
      if (e.getClassName().startsWith("org.apache.maven.surefire.")) return;
    EXITS.incrementAndGet();
    throw new Exited(status);
  }

  /** What a refused exit throws in place of ending the process. */
  public static final class Exited extends Error {
    Exited(int status) { super("exit(" + status + ") stopped by ExitGuard"); }
  }

  /**
   * Empty, so every permission is granted; the SecurityManager's own checkPermission asks
   * AccessController and throws AccessControlException for a denied permission.
   */
  @Override public void checkPermission(Permission p) {}

  @Override public void checkPermission(Permission p, Object context) {}
}
