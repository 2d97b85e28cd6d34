package cz.lannotra.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import store.StoreServer;

/**
 * The app's start: Robolectric is its host. Starts the store stand-in, then the activity that the
 * manifest names as the launcher, and writes target/start.png of its first screen and its texts.
 * Run it with the README's start command; it is no test and the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        StoreServer server = new StoreServer(new File("stubs/store"), StoreServer.DEFAULT_PORT);
        server.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            AppTestBase.settle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + application.getClass().getSimpleName() + " with " + launcher.getSimpleName() + "; screenshot: target/start.png");
            System.out.println("Texts on the screen: " + AppTestBase.texts(screen));
            DialogFragment dialog = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("dialog");
            if (dialog != null && dialog.getView() != null) {
                System.out.println("Texts of the dialog over it: " + AppTestBase.texts(dialog.getView()));
            }
        } finally {
            server.stop();
        }
    }
}
