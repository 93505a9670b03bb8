// Stand-in for sign-in and remote config; reads stubs/services.json, or the file -Dservices names.
package services;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Services {
    /** The signed-in player (id, name, avatar), or null when none is. */
    public static JSONObject player() {
        return file().optJSONObject("player");
    }

    /** The remote config's keys and values. */
    public static JSONObject config() {
        return file().optJSONObject("config");
    }

    static JSONObject file() {
        try {
            return new JSONObject(Files.readString(Paths.get(System.getProperty("services", "stubs/services.json"))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
