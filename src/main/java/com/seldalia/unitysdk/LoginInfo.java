/*
 * Holds a login result as three final fields and also as a string map, where nulls become empty
 * strings, ready for JSON conversion.
 */
package com.seldalia.unitysdk;

import java.util.HashMap;

public class LoginInfo extends HashMap<String,String> {
    public final String id;
    public final String name;
    public final String avatar;

    public LoginInfo(String id, String name, String avatar) {
        super();
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        put("id", id == null ? "" : id);
        put("name", name == null ? "" : name);
        put("avatar", avatar == null ? "" : avatar);
    }
}
