package com.test.thedi.weather;

public class WeatherLocation {

    public Coordinate coord;
    public String city;
    public String country;


    public WeatherLocation(String city){
        this.city = city;
    }

    public WeatherLocation(String city, String country){
        this.city = city;
        this.country = country;
    }

    public WeatherLocation(Coordinate coord){
        this.coord = coord;
    }

    public void setCoord(Coordinate coord){
        this.coord = coord;
        this.city = null;
        this.country = null;
    }

    public void setCity(String city, String country){
        // getURL prefers coordinates, so they must be cleared here for the city lookup to be used.
        this.coord = null;
        this.city = city;
        this.country = country;
    }

    /**
     * Forecast requests differ from current weather only in the endpoint path.
     */
    public String getURL(boolean isForecast){
        String type = "weather?";
        if (isForecast) {
            type = "forecast?";
        }
        String url = System.getProperty("weather.url", "http://api.openweathermap.org/data/2.5/") + type;
        // Coordinates take precedence over the city name when both could apply
        if (coord != null) {
            url += "lat=" + coord.lat + "&lon=" + coord.lon;
        } else {
            // Only spaces are escaped, and city must be non-null when no coordinate is set, or
            // this throws. The country is added only when it is set.
            url += "q=" + city.replace(" ", "%20");
            if (country != null) url += "," + country;
        }
        url += "&units=metric&appid=YOUR_API_KEY";

        return url;
    }

}
