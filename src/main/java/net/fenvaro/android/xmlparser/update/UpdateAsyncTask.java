/*
 * Background task that loads an update list JSON, named by its first parameter, from the promotion
 * server and caches it in the app's files/update/updateList. The server's last-modified time is
 * stored in preferences. When that time matches the stored value and the cache file exists, the
 * cache is parsed instead of the body. Otherwise a 200 response body is saved and parsed. Parsing
 * uses Gson with adapters that turn null strings into "" and null or bad integers into 0. Any
 * failure yields null, and onPostExecute delivers the result or null to a weakly held listener on
 * the main thread.
 */
package net.fenvaro.android.xmlparser.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

@Keep
public final class UpdateAsyncTask extends AsyncTask<String, Integer, UpdateResult> {
    /**
     * Holds the server base URL and the last-modified time of the cached file.
     */
    private SharedPreferences mPreferences;
    /**
     * Weak reference so a pending task does not keep the listener alive; a collected listener
     * simply gets no callback.
     */
    private WeakReference<OnUpdateListener> mOnUpdateListenerRef;
    private File mUpdateListFile;

    public UpdateAsyncTask(Context context, OnUpdateListener onUpdateListener) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mOnUpdateListenerRef = new WeakReference<>(onUpdateListener);
        //这里将更新下来的JSON文件放到update文件夹下
        File file = new File(context.getFilesDir(), "update");
        if (!file.exists()) {
            file.mkdir();
        }
        mUpdateListFile = new File(file, "updateList");
    }

    /**
     * The timestamp is stored only after the write finished, so the preference describes the
     * file's contents; returns false on IOException.
     */
    private boolean saveJsonToFile(String json, long lastModified) {
        try {
            FileWriter fw = new FileWriter(mUpdateListFile);
            fw.write(json);
            fw.close();
            mPreferences.edit().putLong("update_list_last_modified", lastModified).apply();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public UpdateResult doInBackground(String... params) {
        UpdateResult result = null;
        HttpURLConnection httpConn = null;
        // params[0] is required; for example "abc" gives <server>/updatelistV2/abc.json, and a
        // fixed default server is used when the preference is absent.
        String urlStr = mPreferences.getString("promotion_server", "https://promotion.example") + "/updatelistV2/" + params[0] + ".json";
        try {
            URL reqURL = new URL(urlStr);
            httpConn = (HttpURLConnection) reqURL.openConnection();             // 取得联接
            httpConn.setRequestMethod("GET");
            httpConn.setConnectTimeout(5 * 1000);
            httpConn.setReadTimeout(5 * 1000);
            httpConn.addRequestProperty("Content-Type", "application/json; utf-8");
            httpConn.addRequestProperty("Cache-Control", "max-stale=0");
            httpConn.addRequestProperty("Accept", "application/json");
            httpConn.setDoInput(true);
            // With nothing stored, the current time is the default.
            long lastModified = mPreferences.getLong("update_list_last_modified", System.currentTimeMillis());
            // getHeaderFieldDate sends the request and returns lastModified when the header is
            // missing or unparsable. Example: stored 1000 and header 2000 means they differ, so
            // the body is downloaded and 2000 is saved.
            long lastInterval = httpConn.getHeaderFieldDate("last-modified", lastModified);
            if (mUpdateListFile.exists() && lastModified == lastInterval) {
                GsonBuilder builder = new GsonBuilder();
                builder.serializeNulls();
                builder.registerTypeAdapter(String.class, new StringAdapter());
                builder.registerTypeAdapter(Integer.class, new IntegerAdapter());
                Gson gson = builder.create();
                FileReader reader = new FileReader(mUpdateListFile);
                result = gson.fromJson(reader, new TypeToken<UpdateResult>() {
                }.getType());
                // Gson gives null for an empty file, which is reported as failure.
                if (result == null) {
                    httpConn.disconnect();
                    return null;
                }
            } else if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = httpConn.getInputStream();
                if (is != null) {
                    InputStreamReader streamReader = new InputStreamReader(is, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(streamReader);
                    String readLine;
                    StringBuilder sb = new StringBuilder();
                    // readLine drops line breaks, so the saved JSON is one joined line.
                    while ((readLine = bufferedReader.readLine()) != null) {
                        sb.append(readLine);
                    }
                    // An empty body returns null before saving, so the cache file and timestamp
                    // stay as they were.
                    if (TextUtils.isEmpty(sb.toString())) {
                        httpConn.disconnect();
                        return null;
                    }
                    boolean saveResult = saveJsonToFile(sb.toString(), lastInterval);
                    GsonBuilder builder = new GsonBuilder();
                    builder.serializeNulls();
                    builder.registerTypeAdapter(String.class, new StringAdapter());
                    builder.registerTypeAdapter(Integer.class, new IntegerAdapter());
                    Gson gson = builder.create();
                    // If saving failed, the in-memory string is parsed instead, so a write error
                    // still yields a result.
                    if (saveResult) {
                        FileReader reader = new FileReader(mUpdateListFile);
                        result = gson.fromJson(reader, new TypeToken<UpdateResult>() {
                        }.getType());
                    } else {
                        result = gson.fromJson(sb.toString(), new TypeToken<UpdateResult>() {
                        }.getType());
                    }
                    if (result == null) {
                        httpConn.disconnect();
                        return null;
                    }
                } else {
                    httpConn.disconnect();
                    return null;
                }
                httpConn.disconnect();
            } else {
                httpConn.disconnect();
                return null;
            }
        } catch (IOException | JsonParseException e) {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            e.printStackTrace();
            return null;
        }
        return result;
    }

    @Override
    public void onPostExecute(UpdateResult updateResult) {
        super.onPostExecute(updateResult);
        // The listener is called even when updateResult is null.
        if (mOnUpdateListenerRef != null && mOnUpdateListenerRef.get() != null) {
            mOnUpdateListenerRef.get().onUpdated(updateResult);
        }
    }

    public interface OnUpdateListener {
        void onUpdated(UpdateResult updateResult);
    }

    /**
     * Reads numbers or numeric strings through nextString; JSON null or an unparsable value becomes 0.
     */
    public static class IntegerAdapter extends TypeAdapter<Integer> {
        @Override
        public Integer read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return 0;
            }
            try {
                // nextString accepts both JSON numbers and strings: 12 and "12" give 12, while
                // "12.5" gives 0.
                return Integer.parseInt(in.nextString());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        @Override
        public void write(JsonWriter out, Integer value) throws IOException {
            // The integer is written as a JSON string, e.g. 5 becomes "5", and a null value
            // becomes the text "null".
            out.value(String.valueOf(value));
        }
    }

    /**
     * Gson adapter that reads a JSON null as "" and returns "" after printing any read exception.
     * When writing, null is emitted as JSON null.
     */
    public static class StringAdapter extends TypeAdapter<String> {
        @Override
        public String read(JsonReader reader) {
            try {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return "";
                }
                return reader.nextString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        public void write(JsonWriter writer, String value) {
            try {
                if (value == null) {
                    writer.nullValue();
                    return;
                }
                writer.value(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
