/*
 * Holds one weather reading, and parseJSON builds it from a current-weather JSON object. It reads
 * the coordinates, the first "weather" entry, the "main", "wind", "clouds" and "sys" objects, the
 * place name and the zone offset. Unlike Forecast.parseJSON, every key is required here, including
 * "feels_like", and any missing key or unparsable value makes it return null. Forecast.parseJSON
 * reuses the class but fills only the weather fields, leaving place, coordinates, sun times and
 * timezone unset.
 */
package com.test.thedi.weather;

import java.util.Date;

import org.json.JSONObject;

public class WeatherInfo {
    // Useful variables for this app
    String weatherMain;
    String desc;
    String iconId;
    double temp;
    double flTemp;
    double pressure;
    int humidity;
    double windSpeed;
    int clouds;

    Coordinate coord;
    String city;
    String country;
    Date sunrise;
    Date sunset;
    int timezone;

    static WeatherInfo parseJSON(String json)
    {
        // Create WeatherInfo from JSON
        try
        {
            JSONObject obj = new JSONObject(json);

            WeatherInfo wi = new WeatherInfo();
            wi.coord = new Coordinate(Double.parseDouble(obj.getJSONObject("coord").getString("lat")),
                    Double.parseDouble(obj.getJSONObject("coord").getString("lon")));

            JSONObject weatherObj = (JSONObject) obj.getJSONArray("weather").get(0); // First weather object
            wi.weatherMain = weatherObj.getString("main");
            wi.desc = weatherObj.getString("description");
            wi.iconId = weatherObj.getString("icon");

            JSONObject mainObj = obj.getJSONObject("main");
            wi.temp = Double.parseDouble(mainObj.getString("temp"));
            wi.flTemp = Double.parseDouble(mainObj.getString("feels_like"));
            wi.pressure = Double.parseDouble(mainObj.getString("pressure"));
            wi.humidity = Integer.parseInt(mainObj.getString("humidity"));
            wi.windSpeed = Double.parseDouble(obj.getJSONObject("wind").getString("speed"));
            wi.clouds = Integer.parseInt(obj.getJSONObject("clouds").getString("all"));

            // city and country are shown by updUI and copied into saved cards that lack them.
            wi.city = obj.getString("name");
            wi.country = obj.getJSONObject("sys").getString("country");
            // Sunrise and sunset come in seconds; Date takes ms.
            wi.sunrise = new Date(Long.parseLong(obj.getJSONObject("sys").getString("sunrise")) * 1000);
            wi.sunset = new Date(Long.parseLong(obj.getJSONObject("sys").getString("sunset")) * 1000);
            // The offset arrives in seconds, e.g. 3600 becomes 3600000, which updUI adds when
            // shifting the displayed time.
            wi.timezone = Integer.parseInt(obj.getString("timezone")) * 1000; // in ms

            return wi;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

    }
}
