// The start command: runs the app as a phone would, under Robolectric, with the stand-ins.
// mvn -B test -Dtest=StartApp   (mvn test alone does not run it)
package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host.prepare();
        VendorServer.start();
        ShadowBmsGatt.advertise(new BmsDevice(), -58);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Host.run(3000);
        System.out.println("Screenshot: " + Host.screenshot(activity, "start-screen").getAbsolutePath());
        VendorServer.stop();
    }
}
