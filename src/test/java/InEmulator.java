import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator's headless host: GameMidlet is started once per test JVM
 * from the build's classes, and the test class is loaded by the MIDlet's own class loader, so that
 * it sees the running game and the game finds its resources the way it does on a phone.
 */
public class InEmulator extends BlockJUnit4ClassRunner {

    public InEmulator(Class<?> testClass) throws Exception {
        super(start().loadClass(testClass.getName()));
    }

    private static synchronized ClassLoader start() throws Exception {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            String classes = new File("target/classes").getAbsolutePath() + File.pathSeparator
                    + new File("target/test-classes").getAbsolutePath();
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "delegating",
                    "--appclasspath", classes, "--propertiesjad", new File("target/test-classes/test.jad").getAbsolutePath(),
                    "GameMidlet"});
            long end = System.currentTimeMillis() + 20000;
            while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        }
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // JUnit's annotations must be the runner's own classes.
        for (Class<?> annotation : new Class<?>[] {Test.class, Before.class, After.class, RunWith.class, FixMethodOrder.class, MethodSorters.class}) {
            loader.disableClassPreporcessing(annotation);
        }
        return loader;
    }
}
