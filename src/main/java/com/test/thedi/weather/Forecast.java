/*
 * Turns a forecast JSON text into a Forecast holding two parallel arrays, one WeatherInfo and one
 * Date for each entry of its "list" array, and turns each pair into a small inflated card view.
 * parseJSON runs first on the fetched text. MainActivity.updForecast then calls createLL once per
 * index with weather[i] and dates[i], so both arrays must keep the same length and order. Any
 * parse failure yields null rather than a partial forecast.
 */
package com.test.thedi.weather;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class Forecast {
    /**
     * Index i of weather and of dates describes the same forecast time, because parseJSON fills
     * both in one loop.
     */
    public WeatherInfo[] weather;
    public Date[] dates;
    public Forecast(WeatherInfo[] weather, Date[] dates) {
        this.weather = weather;
        this.dates = dates;
    }
    static Forecast parseJSON(String json)
    {
        // Create Forecast from JSON
        try
        {
            // Every get call throws on a missing key or a wrong type, and the catch below then
            // returns null for the whole forecast, so callers never get a partly filled one.
            JSONObject obj = new JSONObject(json);
            JSONArray array = obj.getJSONArray("list"); // Loop through the times
            WeatherInfo[] weather = new WeatherInfo[array.length()];
            Date[] dates = new Date[array.length()];
            for (int i=0; i < array.length(); i++)
            {
                JSONObject currObj = (JSONObject) array.get(i); // Time to parse
                WeatherInfo wi = new WeatherInfo();
                // Only the first element of each entry's "weather" array is read, and an empty
                // array throws.
                JSONObject weatherObj = (JSONObject) currObj.getJSONArray("weather").get(0);
                wi.weatherMain = weatherObj.getString("main");
                wi.desc = weatherObj.getString("description");
                wi.iconId = weatherObj.getString("icon");
                JSONObject currMain = currObj.getJSONObject("main");
                wi.temp = Double.parseDouble(currMain.getString("temp"));
                // "feels_like" is optional here; when it is absent, flTemp keeps its default of
                // 0.0.
                if (currMain.has("feels_like"))
                    wi.flTemp = Double.parseDouble(currMain.getString("feels_like"));
                wi.pressure = Double.parseDouble(currMain.getString("pressure"));
                wi.humidity = Integer.parseInt(currMain.getString("humidity"));
                wi.windSpeed = Double.parseDouble(currObj.getJSONObject("wind").getString("speed"));
                wi.clouds = Integer.parseInt(currObj.getJSONObject("clouds").getString("all"));

                weather[i] = wi;
                // "dt" is in seconds, and multiplying by 1000 gives the milliseconds Date expects,
                // e.g. 1600000000 becomes 1600000000000.
                dates[i] = new Date(Long.parseLong(currObj.getString("dt")) * 1000);
            }

            return new Forecast(weather,dates);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }
    static ConstraintLayout createLL(WeatherInfo wi, Date date, Context context, View view)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup vg = (ViewGroup) view;
        // Inflating against the passed view with attachToRoot false gives the card layout params
        // from that parent without adding the card to it; the caller adds it.
        ConstraintLayout forecastLayout = (ConstraintLayout) inflater.inflate(R.layout.forecast_layout, vg, false);
        TextView time = forecastLayout.findViewById(R.id.time_textview);
        SimpleDateFormat sdf = new SimpleDateFormat("E\nHH:mm");
        SimpleDateFormat shortDateFormat = new SimpleDateFormat("yyyy-MM-DD");
        Date currDate = new Date();
        // When the entry falls on the same formatted date as now, the weekday is dropped, and the
        // leading newline keeps the text on two lines like the "E\nHH:mm" form.
        if (shortDateFormat.format(currDate).equals(shortDateFormat.format(date)))
            sdf = new SimpleDateFormat("\nHH:mm");
        time.setText(sdf.format(date));
        TextView temp = forecastLayout.findViewById(R.id.temp_textview);
        // Flooring and then casting rounds downward, e.g. 12.7 shows "12°" and -0.5 shows "-1°".
        temp.setText(((int) Math.floor(wi.temp)) + "°");
        ImageView imageView = forecastLayout.findViewById(R.id.imageView);
        // Codes not listed below keep this default icon, and several codes ending in "n" share the
        // drawable of their "d" code.
        int dId = R.drawable.i01d;
        switch (wi.iconId)
        {
            case "01d":
                dId = R.drawable.i01d;
                break;
            case "01n":
                dId = R.drawable.i01n;
                break;
            case "02d":
                dId = R.drawable.i02d;
                break;
            case "02n":
                dId = R.drawable.i02n;
                break;
            case "03d":
            case "03n":
                dId = R.drawable.i03d;
                break;
            case "04d":
            case "04n":
                dId = R.drawable.i04d;
                break;
            case "09d":
            case "09n":
                dId = R.drawable.i09d;
                break;
            case "10d":
                dId = R.drawable.i10d;
                break;
            case "10n":
                dId = R.drawable.i10n;
                break;
            case "11d":
            case "11n":
                dId = R.drawable.i11d;
                break;
            case "13d":
            case "13n":
                dId = R.drawable.i13d;
                break;
            case "50d":
            case "50n":
                dId = R.drawable.i50d;
                break;
        }
        imageView.setImageResource(dId);
        return forecastLayout;
    }
}
