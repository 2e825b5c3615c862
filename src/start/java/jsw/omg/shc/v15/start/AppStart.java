package jsw.omg.shc.v15.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: java AppStart [did [name [password]]]. Runs MainActivity under Robolectric against the
 * stand-ins (AppStartRun starts them in the Robolectric sandbox, where the app's classes and the
 * AES library live) and prints what the user sees.
 */
public class AppStart {
    public static void main(String[] args) {
        System.setProperty("appstart.did", args.length > 0 ? args[0] : "JSWGW-000001");
        System.setProperty("appstart.name", args.length > 1 ? args[1] : "Home");
        System.setProperty("appstart.password", args.length > 2 ? args[2] : "123456");
        Result result = JUnitCore.runClasses(AppStartRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
