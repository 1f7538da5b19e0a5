package stub.internet;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire run listener (pom: listener stub.internet.StubInternetListener): before the first test
 * it makes the TLS key store if missing and starts the stub internet once for the test JVM.
 */
public class StubInternetListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        StubInternet.start();
    }
}
