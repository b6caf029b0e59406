package cc.dormerex.senguopfbill;

import cc.dormerex.senguopfbill.global.App;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs App.init, as SplashActivity does before MainActivity, and afterwards puts back the default
 * uncaught-exception handler that App.init replaces (that handler ends the process).
 */
public class AppStarted extends ExternalResource {
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    protected void before() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        App.init(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }
}
