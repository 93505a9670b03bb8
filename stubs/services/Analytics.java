// Stand-in for the analytics service: each event is printed instead of sent.
package services;

import org.json.JSONObject;

public class Analytics {
    public static void logEvent(String name, JSONObject params) {
        System.out.println("Analytics: " + name + " " + params);
    }
}
