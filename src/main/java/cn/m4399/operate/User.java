/*
 * Immutable record of three strings; the no-argument constructor and null arguments both end as
 * empty strings, so the getters never return null.
 */
package cn.m4399.operate;

/**
 * The signed-in player as the game receives it. Fields are "" when nobody is signed in.
 */
public class User {
    private final String uid;
    private final String name;
    private final String state;

    public User() {
        this("", "", "");
    }

    public User(String uid, String name, String state) {
        this.uid = uid == null ? "" : uid;
        this.name = name == null ? "" : name;
        this.state = state == null ? "" : state;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        // All three fields are printed, the state included.
        return "User{uid='" + uid + "', name='" + name + "', state='" + state + "'}";
    }
}
