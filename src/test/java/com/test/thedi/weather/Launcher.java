package com.test.thedi.weather;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import weatherstub.WeatherServer;

/**
 * Starts the app, doing the part that Android does on a phone. It starts the stand-in server,
 * points the app at it, launches MainActivity, prints what the screen shows once the first card
 * has loaded and saves a picture of the window. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        String base = WeatherServer.start(0);
        System.setProperty("weather.url", base);
        System.setProperty("flags.url", base);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup strip = activity.findViewById(R.id.forecast_view);
        ImageView flag = activity.findViewById(R.id.loc_flag);
        View bar = activity.findViewById(R.id.main_pb);
        TextView temp = activity.findViewById(R.id.temp_main);
        for (int i = 0; i < 400 && !"Unknown".contentEquals(temp.getText())
                && (bar.getVisibility() != View.GONE || strip.getChildCount() < 8 || flag.getDrawable() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        StringBuilder screen = new StringBuilder("Card: " + ((Spinner) activity.findViewById(R.id.locations_spinner)).getSelectedItem());
        for (int id : new int[]{R.id.loc_main, R.id.time_textview, R.id.temp_main, R.id.desc_main, R.id.fl_textview,
                R.id.cloud_textview, R.id.wind_textview, R.id.humidity_textview, R.id.pressure_textview})
            screen.append('\n').append(((TextView) activity.findViewById(id)).getText());
        screen.append("\nForecast:");
        for (int i = 0; i < strip.getChildCount(); i++)
            screen.append("  ").append(((TextView) strip.getChildAt(i).findViewById(R.id.time_textview)).getText().toString().trim().replace('\n', ' '))
                    .append(' ').append(((TextView) strip.getChildAt(i).findViewById(R.id.temp_textview)).getText());
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(picture));
        File png = new File("target/weather-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }
}
