/*
 * Lets the user choose a group or a teacher from a list fetched over HTTP, set two switches, and
 * keep these choices in shared preferences. onCreate restores the saved values and listens to the
 * type spinner. Each selection calls loadList, which runs doGet on a background thread and posts
 * the reply, tagged with the position it was made for, to handler. On the main thread, handler
 * parses the JSON "list" array, fills the second spinner and reselects the saved name once.
 * saveClick writes both spinners and both switches back, then closes the screen.
 */
package ru.zalviren.syllabus;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    public static final String server = "schedule-server.example/api/v1";

    /**
     * Name of the preferences file. Its keys hold the group as a string, the teacher flag as "0"
     * or "1", notify as int 1 or 0, and the week selector as a boolean.
     */
    public static final String APP_PREFERENCES = "settings";
    public static final String APP_PREFERENCES_GROUP = "group";
    public static final String APP_PREFERENCES_IS_TEACHER = "isteacher";
    public static final String APP_PREFERENCES_NOTIFY = "notify";
    public static final String APP_PREFERENCES_SHOW_SELECT_WEEK = "showselectweek";

    private SharedPreferences mSettings; //настройки приложение

    /**
     * Saved name to reselect when the first list arrives; "nan" means none. handler resets it to
     * "nan" afterwards, so later reloads leave the spinner at its default position.
     */
    String group_name = "nan";
    /**
     * Type spinner position as text. It is used as the q parameter and to match replies, and stays
     * null until the first onItemSelected.
     */
    String selectedPosition;
    String isteacher = "0";
    /**
     * Items for the second spinner. If a reply fails to parse, the previous array is shown again.
     */
    String[] spinnerArray = {"1"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);//достаем настройки приложени
        // The teacher flag is read only when a group was saved, since saveClick always writes both
        // together.
        if (mSettings.contains(APP_PREFERENCES_GROUP)) {
            group_name = mSettings.getString(APP_PREFERENCES_GROUP, "nan");
            isteacher = mSettings.getString(APP_PREFERENCES_IS_TEACHER, "0");
        }
        Spinner spinner = findViewById(R.id.spinner_group_or_teacher);

        // Position 1 stands for teacher, matching saveClick, which stores "1" for any position
        // other than 0.
        if (isteacher.equals("1")) {
            spinner.setSelection(1);
        }

        Switch notifySwitch = findViewById(R.id.switch1);
        if (mSettings.contains(APP_PREFERENCES_NOTIFY)){
            //по дефолту включено, ноль выключение.
            if (mSettings.getInt(APP_PREFERENCES_NOTIFY, 1) == 1)
                notifySwitch.setChecked(true);
            else
                notifySwitch.setChecked(false);

        }
        else
            notifySwitch.setChecked(true);

        Switch showSelectWeek = findViewById(R.id.switch2);
        // Off unless it was saved as true.
        showSelectWeek.setChecked(mSettings.getBoolean(APP_PREFERENCES_SHOW_SELECT_WEEK, false));

        // Android reports the initial selection through this listener after layout, so the first
        // list load starts here without any user action.
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Kept as a string so handler can compare it with the q value echoed back
                        // in each reply.
                        selectedPosition = String.valueOf(position);
                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.VISIBLE);
                        loadList();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void loadList() {
        // Network calls must stay off the main thread. Each selection starts a new thread, and
        // handleMessage drops a reply for a type that is no longer selected.
        final String q = selectedPosition;
        // q is captured before the thread starts, so the reply carries the position this request
        // was made for even if the user changes it meanwhile.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // For position 1 the request is list.get?q=1&week=1.
                String httpsURL = "https://schedule-server.example/api/v1/list.get?q="
                        + q + "&week=1";
                String result;
                try {
                    result = doGet(httpsURL);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure is passed on as the exception text, so handler still runs. That
                    // text is not JSON, so parsing fails and the old spinnerArray is reused.
                    result = e.toString();
                }

                // Posting through handler moves the result back to the main thread, where views
                // may be changed.
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString("Key", result);
                bundle.putString("q", q);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }).start();
    }

    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (!selectedPosition.equals(msg.getData().getString("q"))) return;
            String result = msg.getData().getString("Key");
            // Отображаем ответ в текстовом поле
            TextView textView_debug = findViewById(R.id.textView_debug);
            textView_debug.setText(result);
            try {
                // Expects an object such as {"list":[...]}. Each element becomes its string form,
                // so a two-element list gives a two-item spinner.
                JSONObject myjson = new JSONObject(result);
                JSONArray the_json_array = myjson.getJSONArray("list");

                spinnerArray = new String[the_json_array.length()];
                for (int i = 0; i < the_json_array.length(); i++) {
                    spinnerArray[i] = the_json_array.get(i).toString();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            Spinner spinner = findViewById(R.id.spinner_select);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_list_item_1, spinnerArray);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);

            // Reselects the saved name only on the first reply after onCreate; getPosition matches
            // items by equals.
            if (!group_name.equals("nan")) {
                spinner.setSelection(adapter.getPosition(group_name));
            }

            group_name = "nan";

            // Hides the indicator that onItemSelected showed.
            ProgressBar progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Blocking GET that joins the body lines without their line breaks. A connection failure or an
     * HTTP error status throws from getInputStream to the caller, so it must not run on the main
     * thread.
     */
    public static String doGet(String httpsURL) throws Exception {

        URL obj = new URL(httpsURL);  //remember the URL may have path and request parameters
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
        // optional default is GET
        con.setRequestMethod("GET");
        //add request header
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        con.setRequestProperty("Content-Type", "application/json");

        BufferedReader in = new BufferedReader(
                new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();
        Log.d("GET", "Response string: " + response.toString());
        return response.toString();
    }

    public void saveClick(View v) {

        Spinner spinner = findViewById(R.id.spinner_select);
        String selectedItem = spinner.getSelectedItem().toString();
        Spinner isteacher_spinner = findViewById(R.id.spinner_group_or_teacher);

        // All four values go through one editor. apply() commits them to memory at once and writes
        // to disk in the background, so finish does not wait for the write.
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putString(APP_PREFERENCES_GROUP, selectedItem);
        if (isteacher_spinner.getSelectedItemPosition() == 0)
            editor.putString(APP_PREFERENCES_IS_TEACHER, "0");
        else
            editor.putString(APP_PREFERENCES_IS_TEACHER, "1");

        Switch notifySwitch = findViewById(R.id.switch1);
        if (notifySwitch.isChecked())
            editor.putInt(APP_PREFERENCES_NOTIFY, 1);
        else
            editor.putInt(APP_PREFERENCES_NOTIFY, 0);

        Switch showSelectWeek = findViewById(R.id.switch2);
        if (showSelectWeek.isChecked())
            editor.putBoolean(APP_PREFERENCES_SHOW_SELECT_WEEK, true);
        else
            editor.putBoolean(APP_PREFERENCES_SHOW_SELECT_WEEK, false);

        editor.apply();

        finish();
    }

    /**
     * Reveals the debug text that handler fills with the raw server reply.
     */
    public void AboutTextClick(View v) {
        TextView textView_debug = findViewById(R.id.textView_debug);
        textView_debug.setVisibility(View.VISIBLE);
    }
}
