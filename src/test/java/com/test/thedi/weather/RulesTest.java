package com.test.thedi.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.constraint.ConstraintLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsing, URL and forecast-cell rules that MainActivity rests on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static final String READING = "\"weather\":[{\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}],"
            + "\"main\":{\"temp\":-0.5,%s\"pressure\":1009,\"humidity\":88},\"wind\":{\"speed\":8.2},\"clouds\":{\"all\":90}";
    private static final String CURRENT = "{\"coord\":{\"lat\":-33.92,\"lon\":18.42}," + READING + ",\"name\":\"Cape Town\","
            + "\"sys\":{\"country\":\"ZA\",\"sunrise\":1600000000,\"sunset\":1600043200},\"timezone\":7200}";
    private static final String STEP = "{\"dt\":1600000000," + READING + "}";

    @Test
    public void currentWeatherNeedsEveryKey() {
        WeatherInfo wi = WeatherInfo.parseJSON(String.format(CURRENT, "\"feels_like\":-3.1,"));
        assertEquals("Cape Town", wi.city);
        assertEquals("ZA", wi.country);
        assertEquals(-3.1, wi.flTemp, 0);
        assertEquals(7200000, wi.timezone);
        assertEquals(new Date(1600000000000L), wi.sunrise);
        assertEquals(-33.92, wi.coord.lat, 0);
        assertNull(WeatherInfo.parseJSON(String.format(CURRENT, "")));
        assertNull(WeatherInfo.parseJSON(String.format(CURRENT, "\"feels_like\":-3.1,").replaceFirst("\\[\\{.*?\\}\\]", "[]")));
    }

    @Test
    public void forecastStepsTakeSecondsAndOptionalFeelsLike() {
        Forecast forecast = Forecast.parseJSON("{\"list\":[" + String.format(STEP, "") + "," + String.format(STEP, "\"feels_like\":-2.0,") + "]}");
        assertEquals(2, forecast.weather.length);
        assertEquals(0.0, forecast.weather[0].flTemp, 0);
        assertEquals(-2.0, forecast.weather[1].flTemp, 0);
        assertEquals(new Date(1600000000000L), forecast.dates[0]);
        assertNull(Forecast.parseJSON("{\"list\":[" + String.format(STEP, "").replace("\"pressure\":1009,", "") + "]}"));
        assertNull(Forecast.parseJSON("{\"list\":[" + String.format(STEP, "").replaceFirst("\\[\\{.*?\\}\\]", "[]") + "]}"));
    }

    @Test
    public void urlPrefersCoordinatesAndEscapesSpaces() {
        WeatherLocation location = new WeatherLocation("Cape Town", "ZA");
        assertTrue(location.getURL(false).endsWith("weather?q=Cape%20Town,ZA&units=metric&appid=YOUR_API_KEY"));
        location.coord = new Coordinate(-33.92, 18.42);
        assertTrue(location.getURL(true).endsWith("forecast?lat=-33.92&lon=18.42&units=metric&appid=YOUR_API_KEY"));
        location.setCity("Paris", "FR");
        assertTrue(location.getURL(false).endsWith("weather?q=Paris,FR&units=metric&appid=YOUR_API_KEY"));
        assertTrue(new WeatherLocation("Tokyo").getURL(false).endsWith("weather?q=Tokyo&units=metric&appid=YOUR_API_KEY"));
    }

    @Test
    public void forecastCellDropsTheWeekdayTodayAndFloorsTemperature() {
        WeatherInfo wi = WeatherInfo.parseJSON(String.format(CURRENT, "\"feels_like\":-3.1,"));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        Date now = new Date();
        ConstraintLayout today = Forecast.createLL(wi, now, RuntimeEnvironment.getApplication(), parent);
        assertEquals("\n" + new SimpleDateFormat("HH:mm").format(now), ((TextView) today.findViewById(R.id.time_textview)).getText().toString());
        assertEquals("-1°", ((TextView) today.findViewById(R.id.temp_textview)).getText().toString());
        Date later = new Date(now.getTime() + 2 * 86400000L);
        ConstraintLayout other = Forecast.createLL(wi, later, RuntimeEnvironment.getApplication(), parent);
        assertEquals(new SimpleDateFormat("E\nHH:mm").format(later), ((TextView) other.findViewById(R.id.time_textview)).getText().toString());
    }
}
