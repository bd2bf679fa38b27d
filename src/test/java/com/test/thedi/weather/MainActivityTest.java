package com.test.thedi.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import weatherstub.WeatherServer;

/** What the app does, through MainActivity, against the stand-in server on a free local port. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private String base;
    private MainActivity activity;

    @Before
    public void startStandIn() throws IOException {
        base = WeatherServer.start(0);
        System.setProperty("weather.url", base);
        System.setProperty("flags.url", base);
    }

    private void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Idles the main looper, where the worker threads post, until done holds. */
    private void settle(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue("the screen did not settle", done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void settleOn(String city) throws InterruptedException {
        settle(() -> text(R.id.loc_main).equals(city) && activity.findViewById(R.id.main_pb).getVisibility() == View.GONE);
    }

    private Spinner spinner() {
        return activity.findViewById(R.id.locations_spinner);
    }

    /** Selects a card as the spinner does, then waits for the load's worker, leaving its posts queued. */
    private void selectAndWaitForWorker(int position) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        spinner().getOnItemSelectedListener().onItemSelected(spinner(), null, position, position);
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
                thread.join(10000);
    }

    /** Opens the add-location dialog, types the four fields and presses search. */
    private Dialog addLocation(String city, String country, String lat, String lon) {
        activity.findViewById(R.id.locations_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.city_name_edittext)).setText(city);
        ((EditText) dialog.findViewById(R.id.country_edittext)).setText(country);
        ((EditText) dialog.findViewById(R.id.lat_edittext)).setText(lat);
        ((EditText) dialog.findViewById(R.id.lon_edittext)).setText(lon);
        dialog.findViewById(R.id.location_search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void startAsksForLocationAndShowsLondonsWeather() throws InterruptedException {
        startApp();
        assertEquals("Your location", spinner().getSelectedItem());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                .equals(Manifest.permission.ACCESS_FINE_LOCATION));
        settleOn("London");
        assertEquals("11.4°C", text(R.id.temp_main));
        assertEquals("Clouds", text(R.id.desc_main));
        assertEquals("Feels like: 10.2°C", text(R.id.fl_textview));
        assertEquals("Cloud cover: 75%", text(R.id.cloud_textview));
        assertEquals("Wind speed: 11 mph", text(R.id.wind_textview));
        assertEquals("Humidity: 81%", text(R.id.humidity_textview));
        assertEquals("Pressure: 1012.0 hPa", text(R.id.pressure_textview));
        assertEquals(2, text(R.id.time_textview).split("\n").length);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_view).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.weather_icon_main)).getDrawable());
        assertEquals(-2697514, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void flagShowsBesideTheCity() throws InterruptedException {
        startApp();
        ImageView flag = activity.findViewById(R.id.loc_flag);
        settle(() -> flag.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void forecastStripHasOneCellEachStep() throws Exception {
        startApp();
        LinearLayout strip = activity.findViewById(R.id.forecast_view);
        settle(() -> strip.getChildCount() == 8);
        Forecast forecast;
        try (InputStream in = new URL(base + "forecast?q=London,GB&units=metric").openStream()) {
            forecast = Forecast.parseJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        SimpleDateFormat hours = new SimpleDateFormat("HH:mm");
        for (int i = 0; i < 8; i++) {
            ConstraintLayout cell = (ConstraintLayout) strip.getChildAt(i);
            assertEquals((int) Math.floor(forecast.weather[i].temp) + "°",
                    ((TextView) cell.findViewById(R.id.temp_textview)).getText().toString());
            assertTrue(((TextView) cell.findViewById(R.id.time_textview)).getText().toString()
                    .endsWith("\n" + hours.format(forecast.dates[i])));
        }
    }

    @Test
    public void yourLocationUsesTheGpsFixWhenPermitted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.9);
        fix.setLongitude(18.5);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        startApp();
        settleOn("Cape Town");
        assertEquals("Your location", spinner().getSelectedItem());
    }

    @Test
    public void addedCityWithCountryIsSelectedAndLoaded() throws InterruptedException {
        startApp();
        settleOn("London");
        Dialog dialog = addLocation("Paris", "France", "", "");
        assertFalse(dialog.isShowing());
        assertEquals(2, spinner().getCount());
        assertEquals("Paris, France", spinner().getSelectedItem());
        settleOn("Paris");
        assertEquals("14.2°C", text(R.id.temp_main));
    }

    @Test
    public void addLocationPrefersCoordinatesThenCityAndSkipsBlank() throws InterruptedException {
        startApp();
        settleOn("London");
        addLocation("Paris", "", "-33.92", "18.42");
        assertEquals("33.92°S, 18.42°E", spinner().getSelectedItem());
        settleOn("Cape Town");
        addLocation("tokyo", "", "", "north");
        assertEquals("tokyo", spinner().getSelectedItem());
        settleOn("Tokyo");
        Dialog dialog = addLocation("", "", "", "");
        assertFalse(dialog.isShowing());
        assertEquals(3, spinner().getCount());
        // A later rebuild of the labels shows the country that the answer filled in
        addLocation("London", "United Kingdom", "", "");
        assertEquals("33.92°S, 18.42°E", spinner().getItemAtPosition(1));
        assertEquals("tokyo, Japan", spinner().getItemAtPosition(2));
        assertEquals("London, United Kingdom", spinner().getSelectedItem());
    }

    @Test
    public void selectingAnotherCardLoadsIt() throws InterruptedException {
        startApp();
        settleOn("London");
        addLocation("Paris", "France", "", "");
        settleOn("Paris");
        spinner().setSelection(0);
        settleOn("London");
        assertEquals("11.4°C", text(R.id.temp_main));
    }

    @Test
    public void unknownPlaceShowsCouldNotFindLocation() throws InterruptedException {
        startApp();
        settleOn("London");
        addLocation("Atlantis", "", "", "");
        settle(() -> text(R.id.temp_main).equals("Unknown"));
        assertEquals("Could not find location", text(R.id.desc_main));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loc_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.info_view).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.forecast_main).getVisibility());
        // London loads and its screen update waits; then this card fails: each shows its own result
        selectAndWaitForWorker(0);
        selectAndWaitForWorker(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown", text(R.id.temp_main));
    }
}
