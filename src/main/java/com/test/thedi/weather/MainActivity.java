/*
 * Shows the current weather and a forecast for one selected location at a time, chosen from a
 * spinner of saved locations. cardLocs holds the saved locations, with a null entry standing for
 * the device location kept in userLoc, and currCard is the selected spinner position. Each
 * selection calls updUI, which starts a worker thread that downloads the current weather, then the
 * flag on its own thread and then the forecast, and posts every view change through runOnUiThread.
 * The add-location dialog appends to cardLocs, rebuilds the spinner adapter and selects the new
 * entry, which triggers the same load.
 */
package com.test.thedi.weather;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends AppCompatActivity {

    /**
     * Fallback used for the null card; updLocation passes the last GPS fix to setCoord when one
     * exists.
     */
    private WeatherLocation userLoc = new WeatherLocation("London", "GB");
    private WeatherLocation[] cardLocs = new WeatherLocation[]{ null }; // Null means user location
    /**
     * Index into cardLocs of the selected spinner entry; the adapter is built from getCardLocNames
     * in cardLocs order, so spinner positions and array indexes match.
     */
    private int currCard = 0;

    /**
     * Builds one label per cardLocs entry, in the same order. A coordinate wins over city and
     * country, e.g. lat -33.9 and lon 18.4 give "33.9°S, 18.4°E". Otherwise a country code is
     * shown by its display name in the device language, e.g. "GB" as "United Kingdom" in English.
     */
    private String[] getCardLocNames(){
        String[] locNames = new String[cardLocs.length];
        for (int i = 0; i < cardLocs.length; i++){
            if (cardLocs[i] == null)
                locNames[i] = "Your location";
            else if (cardLocs[i].coord != null){
                String n = "N";
                if (cardLocs[i].coord.lat < 0) n = "S";
                String e = "E";
                if (cardLocs[i].coord.lon < 0) e = "W";
                locNames[i] = Math.abs(cardLocs[i].coord.lat) + "°" + n + ", " + Math.abs(cardLocs[i].coord.lon) + "°" + e;
            }
            else if (cardLocs[i].country != null){
                Locale loc = new Locale("", cardLocs[i].country);
                locNames[i] = cardLocs[i].city + ", " + loc.getDisplayCountry();
            }
            else
                locNames[i] = cardLocs[i].city;
        }
        return locNames;
    }
    /**
     * Runs on its own thread started by updUI because it downloads the image, and only setting the
     * bitmap is posted to the UI thread. The system property flags.url, when set, replaces the
     * default base address, and the country code and "/flat/64.png" are appended to it. Any
     * exception is printed and leaves the current flag in place.
     */
    private void setFlag(String country){
        try
        {
            // Set flag icon
            InputStream is = new URL(System.getProperty("flags.url", "https://countryflags.io/") + country + "/flat/64.png").openStream();
            final Bitmap bm = BitmapFactory.decodeStream(is);
            is.close();
            final ImageView flagView = findViewById(R.id.loc_flag);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    flagView.setImageBitmap(bm);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Each pair gives the top and bottom colours of the background gradient built in setImage, and
     * the first one also colours the status bar. Any code not listed gets the default pair.
     */
    private int[] getGradient(String iconId)
    {
        // Returns the appropriate gradient colours based on the icon
        switch (iconId)
        {
            case "01d":
                return new int[]{-4340736,-15360};
            case "01n":
                return new int[]{-6052957,-11316397};
            case "02d":
            case "02n":
                return new int[]{-5327616,-7969024};
            case "03d":
            case "03n":
                return new int[]{-1907998,-5526613};
            case "04d":
            case "04n":
                return new int[]{-2697514,-8882056};
            case "09d":
            case "09n":
                return new int[]{-16748380,-16764598};
            case "10n":
                return new int[]{-16748380,-16764598};
            case "11d":
            case "11n":
                return new int[]{-1844563,-9082320};
            case "13d":
            case "13n":
                return new int[]{-4132375,-921103};
            case "50d":
            case "50n":
                return new int[]{-2962497,-7307136};
            default:
                return new int[]{-16739369,-16754297};

        }
    }
    /**
     * Called from the worker thread in updUI. The icon, background and status-bar colour are
     * applied through runOnUiThread. Unknown codes keep the i01d icon, while getGradient supplies
     * its default colours.
     */
    private void setImage(final String imageId)
    {
        // Set main weather icon
        int tmpId = R.drawable.i01d;
        // Same code-to-drawable mapping as Forecast.createLL, so the main icon and the forecast
        // cards agree.
        switch (imageId)
        {
            case "01d":
                tmpId = R.drawable.i01d;
                break;
            case "01n":
                tmpId = R.drawable.i01n;
                break;
            case "02d":
                tmpId = R.drawable.i02d;
                break;
            case "02n":
                tmpId = R.drawable.i02n;
                break;
            case "03d":
            case "03n":
                tmpId = R.drawable.i03d;
                break;
            case "04d":
            case "04n":
                tmpId = R.drawable.i04d;
                break;
            case "09d":
            case "09n":
                tmpId = R.drawable.i09d;
                break;
            case "10d":
                tmpId = R.drawable.i10d;
                break;
            case "10n":
                tmpId = R.drawable.i10n;
                break;
            case "11d":
            case "11n":
                tmpId = R.drawable.i11d;
                break;
            case "13d":
            case "13n":
                tmpId = R.drawable.i13d;
                break;
            case "50d":
            case "50n":
                tmpId = R.drawable.i50d;
                break;
        }
        // The drawable and the gradient are built on the worker thread, and only handing them to
        // the views happens inside the posted Runnable.
        final Drawable d = getResources().getDrawable(tmpId, getApplicationContext().getTheme());
        final ImageView imageView = this.findViewById(R.id.weather_icon_main);
        // Set gradient background
        final int[] colors = getGradient(imageId);
        final GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gd.setCornerRadius(0f);
        final Window window = this.getWindow();
        final ConstraintLayout root = this.findViewById(R.id.root);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set status bar colour to match gradient
                window.setStatusBarColor(colors[0]);
                imageView.setImageDrawable(d);
                root.setBackground(gd);
            }
        });

    }
    /**
     * Called on updUI's worker after the main values are posted. The network fetch and each card's
     * inflation run on this thread, while clearing and adding views are posted. Posts from one
     * thread run in order, so the old cards are removed before the new ones are added. A null
     * forecast leaves the list empty.
     */
    private void updForecast(final WeatherLocation location)
    {
        Forecast forecast = getForecast(location);
        final LinearLayout ll = this.findViewById(R.id.forecast_view);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ll.removeAllViews();
            }
        });
        if (forecast != null)
        {
            for (int i = 0; i < forecast.weather.length; i++)
            {
                final Date d = forecast.dates[i];
                // The root layout is passed only for layout parameters; the LinearLayout receives
                // the card through the posted addView.
                final ConstraintLayout cl = Forecast.createLL(forecast.weather[i],
                        d, this, this.findViewById(R.id.root));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll.addView(cl, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                });
            }
            // postInvalidate may be called off the UI thread, unlike invalidate.
            ll.postInvalidate();
        }
    }
    /**
     * Blocking network code, so it has to run off the UI thread; getURL(true) asks for the
     * forecast address. The body is read line by line with the newlines put back, and any failure,
     * including an HTTP error status that makes getInputStream throw, yields null.
     */
    private Forecast getForecast(WeatherLocation location)
    {
        try
        {
            URL url = new URL(location.getURL(true));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setDoOutput(false);
            InputStream is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String response = "";
            String line;
            while ((line = br.readLine()) != null)
                response += line + "\n";
            br.close();
            return Forecast.parseJSON(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same request and read loop as getForecast, but with getURL(false) and WeatherInfo.parseJSON;
     * a null result makes updUI show the unknown-location state.
     */
    private WeatherInfo getWeatherData(WeatherLocation location){

        try
        {
            URL url = new URL(location.getURL(false ));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setUseCaches(false);
            con.setDoOutput(false);
            InputStream is = con.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String response = "";
            String line;
            while ((line = br.readLine()) != null)
                response += line + "\n";
            br.close();
            return WeatherInfo.parseJSON(response);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Reads only the GPS provider's cached last fix, so no new location request is made. A
     * SecurityException from missing permission is swallowed, and userLoc keeps its current value.
     */
    private void updLocation(){
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // No fix yet: keep the default location
            if (loc != null)
                userLoc.setCoord(new Coordinate(loc.getLatitude(), loc.getLongitude()));
        }
        catch (SecurityException e){
        }
    }
    /**
     * finalLoc and card are fixed when updUI is called. The worker uses them for the forecast, the
     * current weather and the filled-in city and country, so a later selection change can't mix
     * cards.
     */
    private void updUI(){
        WeatherLocation location = cardLocs[currCard];
        if (location == null){
            location = userLoc;
        }
        final WeatherLocation finalLoc = location;
        final int card = currCard;
        // All blocking work, meaning both downloads and the flag fetch, runs on this thread or on
        // the thread it starts.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Get views so they can be changed by UI thread later
                final TextView tempMain = findViewById(R.id.temp_main);
                final ImageView imageMain = findViewById(R.id.weather_icon_main);
                final TextView descMain = findViewById(R.id.desc_main);
                final LinearLayout locView = findViewById(R.id.loc_view);
                final TextView timeTV = findViewById(R.id.time_textview);
                final LinearLayout infoView = findViewById(R.id.info_view);
                final ConstraintLayout forecastMain = findViewById(R.id.forecast_main);
                // The posted runnable and the flag thread read this load's own result, so a later
                // load can't change what they show.
                final WeatherInfo mainWi = getWeatherData(finalLoc);
                if (mainWi != null) {
                    // For saved cards, a missing city or country is filled in from the response.
                    // The null card has no entry to update, and getCardLocNames still prefers a
                    // coordinate over these names. The spinner shows the new names only when its
                    // adapter is rebuilt after an add.
                    if (cardLocs[card] != null) {
                        if (cardLocs[card].city == null) cardLocs[card].city = mainWi.city;
                        if (cardLocs[card].country == null)
                            cardLocs[card].country = mainWi.country;
                    }
                    setImage(mainWi.iconId);
                    // The flag downloads on a separate thread, so the main values and the forecast
                    // don't wait for it.
                    Thread flagThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            setFlag(mainWi.country);
                        }
                    });
                    flagThread.start();
                    // Get more views so they can be changed by UI thread later
                    final TextView flTextView, cloudTextView, windTextView;
                    final int mphSpeed;
                    final TextView humidityTextView, pressureTextView;
                    final TextView locMain = findViewById(R.id.loc_main);
                    final ProgressBar bar = findViewById(R.id.main_pb);
                    Date d = new Date();
                    Calendar cal = Calendar.getInstance();
                    // Subtracting the device's zone and DST offset and adding the location's
                    // offset in ms shifts the instant so that formatting it in the device's zone
                    // shows the location's wall-clock time. E.g. a device at UTC+1 (3600000) and a
                    // location at UTC+3 (10800000) move d forward 2 hours.
                    int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
                    d.setTime(d.getTime() - offset + mainWi.timezone);
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                    DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
                    final String time = dateFormat.format(d) + "\n" + timeFormat.format(d);
                    flTextView = findViewById(R.id.fl_textview);
                    cloudTextView = findViewById(R.id.cloud_textview);
                    windTextView = findViewById(R.id.wind_textview);
                    // Multiplying by 2.23694 converts metres per second to mph, rounded to a whole
                    // number, e.g. 5.0 gives 11.18, shown as 11.
                    mphSpeed = (int) Math.round(mainWi.windSpeed * 2.23694);
                    humidityTextView = findViewById(R.id.humidity_textview);
                    pressureTextView = findViewById(R.id.pressure_textview);
                    // All text and visibility changes go in one post, so the detail views appear
                    // and the progress bar hides at the same moment.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tempMain.setText(mainWi.temp + "°C");
                            locMain.setText(mainWi.city);
                            descMain.setText(mainWi.weatherMain);
                            timeTV.setText(time);
                            flTextView.setText("Feels like: " + mainWi.flTemp + "°C");
                            cloudTextView.setText("Cloud cover: " + mainWi.clouds + "%");
                            windTextView.setText("Wind speed: " + mphSpeed + " mph");
                            humidityTextView.setText("Humidity: " + mainWi.humidity + "%");
                            pressureTextView.setText("Pressure: " + mainWi.pressure + " hPa");
                            tempMain.setVisibility(View.VISIBLE);
                            locView.setVisibility(View.VISIBLE);
                            descMain.setVisibility(View.VISIBLE);
                            imageMain.setVisibility(View.VISIBLE);
                            timeTV.setVisibility(View.VISIBLE);
                            infoView.setVisibility(View.VISIBLE);
                            forecastMain.setVisibility(View.VISIBLE);
                            bar.setVisibility(View.GONE);
                        }
                    });
                    // The forecast is fetched only after a successful current-weather load, still
                    // on this worker.
                    updForecast(finalLoc);
                }
                else
                {
                    // On failure the temperature and description fields carry the error text,
                    // while the other detail views are hidden.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            tempMain.setText("Unknown");
                            descMain.setText("Could not find location");
                            imageMain.setVisibility(View.INVISIBLE);
                            locView.setVisibility(View.INVISIBLE);
                            timeTV.setVisibility(View.INVISIBLE);
                            infoView.setVisibility(View.INVISIBLE);
                            forecastMain.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            }
        });
        worker.start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create map with country codes and names
        String[] countryCodes = Locale.getISOCountries();
        // Keys are display names in the device language and values are ISO codes, so the dialog's
        // country field must match a display name exactly after trimming.
        final Map<String, String> countries = new HashMap<String, String>();
        for (String code : countryCodes) {
            Locale locale = new Locale("", code);
            countries.put(locale.getDisplayCountry(), code);
        }

        // Let the window draw the system bar backgrounds
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // Check location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    22);
            updLocation();
        }
        else
            updLocation();

        // Setup location spinner & button
        final Spinner spinner = this.findViewById(R.id.locations_spinner);
        // The adapter takes the labels in cardLocs order, which is what lets currCard equal the
        // spinner position.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getCardLocNames());
        adapter.setDropDownViewResource(R.layout.spinner_item_black);
        spinner.setAdapter(adapter);
        // updUI is called only from this listener; a Spinner also reports its initial selection,
        // which starts the first load for the null card.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                currCard = position;
                updUI();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        ImageButton locationsButton = this.findViewById(R.id.locations_button);
        final MainActivity activity = this;
        locationsButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(activity);
                dialog.setContentView(R.layout.location_dialog);
                dialog.setTitle("Add location");
                // Set up button listener for adding new location
                final Button searchButton = dialog.findViewById(R.id.location_search_button);
                final EditText cityET = dialog.findViewById(R.id.city_name_edittext);
                final EditText countryET = dialog.findViewById(R.id.country_edittext);
                final EditText latET = dialog.findViewById(R.id.lat_edittext);
                final EditText lonET = dialog.findViewById(R.id.lon_edittext);
                searchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String city = cityET.getText().toString().trim();
                        String countryName = countryET.getText().toString().trim();
                        // An unmatched country name becomes "", which the checks below treat as no
                        // country.
                        String country = countries.get(countryName);
                        if (country == null) country = "";
                        String lat = latET.getText().toString().trim();
                        String lon = lonET.getText().toString().trim();
                        // Both fields must parse as numbers, and an empty field also fails to
                        // parse.
                        boolean correctLatLon = true;
                        try
                        {
                            Double.parseDouble(lat);
                            Double.parseDouble(lon);
                        } catch (Exception e)
                        {
                            correctLatLon = false;
                        }
                        WeatherLocation loc = null;
                        // Coordinates win whenever both parse; otherwise city plus country is
                        // used, then city alone. E.g. "Paris", "France" and empty lat/lon give
                        // WeatherLocation("Paris", "FR") in an English locale, while all-empty
                        // fields leave loc null and the dialog just closes.
                        if ((lat.equals("") && lon.equals("")) || !correctLatLon) {
                            if (!country.equals(""))
                                loc = new WeatherLocation(city, country);
                            else if (!city.equals(""))
                                loc = new WeatherLocation(city);
                        } else
                            loc = new WeatherLocation(new Coordinate(Double.parseDouble(lat), Double.parseDouble(lon)));
                        if (loc != null) {
                            // The array is replaced by a copy one longer, so existing indexes keep
                            // their meaning and the new card takes the last index.
                            cardLocs = Arrays.copyOf(cardLocs, cardLocs.length + 1);
                            cardLocs[cardLocs.length - 1] = loc;
                            currCard = cardLocs.length - 1;
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_item, getCardLocNames());
                            adapter.setDropDownViewResource(R.layout.spinner_item_black);
                            // A new adapter is needed because each adapter holds a fixed label
                            // array; setSelection then fires onItemSelected, which calls updUI for
                            // the new card.
                            spinner.setAdapter(adapter);
                            spinner.setSelection(cardLocs.length - 1);
                        }
                        dialog.dismiss();
                    }
                });
                // Showing a dialog for an activity that is finishing can fail for lack of a valid
                // window, so the dialog is skipped then.
                if (!isFinishing())
                {
                    dialog.show();
                }
            }
        });
    }
}
