/*
 * Builds the whole app in one test run. The web service starts first and Bluetooth is switched on
 * in the shadow adapter, and only then is MainActivity created, so both are in place during
 * activity setup. The status texts are read from the live views, and the decor view is painted
 * into a bitmap after setup has laid it out.
 */
package com.alterix.monitor_ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.WebServiceStandIn;

/**
 * Starts the app in its host, Robolectric: mvn test -Dtest=AppStart. It starts the web service
 * stand-in, opens MainActivity, prints what the first screen shows and saves it as
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        WebServiceStandIn.start();
        Context app = RuntimeEnvironment.getApplication();
        // Switched on before the activity is built, so setup sees an enabled adapter.
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("Tab: " + app.getString(R.string.status_title));
        for (int id : new int[] { R.id.status1, R.id.status2, R.id.status_details, R.id.paired_device_textview }) {
            System.out.println("  " + ((TextView) main.findViewById(id)).getText());
        }
        View screen = main.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this depends on setup() having attached
        // and measured the window; with the mdpi qualifier one dp is one pixel.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect. Try-with-resources
            // closes the file even if compress throws, and the target directory must already
            // exist.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as target/app-start.png");
    }
}
