/*
 * Gson maps the update JSON into these public fields by their serialized names. @Keep keeps the
 * classes and fields from being removed or renamed when the code is shrunk.
 */
package net.fenvaro.android.xmlparser.update;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The update list of one app: its newest version and the apps offered beside it.
 */
@Keep
public class UpdateResult {
    /**
     * Boxed, so a missing versionCode stays null, which offerUpdate treats as no update.
     */
    @SerializedName("versionCode")
    public Integer versionCode;
    @SerializedName("versionName")
    public String versionName;
    @SerializedName("description")
    public String description;
    @SerializedName("apps")
    public List<App> apps;

    @Keep
    public static class App {
        @SerializedName("packageName")
        public String packageName;
        @SerializedName("name")
        public String name;
    }
}
