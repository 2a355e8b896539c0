package com.ixdara.bulbul.models;

/**
 * The softphone login of the signed-in user, kept on the device.
 */
public class User {

    private String username;
    private String password;
    private String deviceToken;

    public User() {
    }

    public User(String username, String password, String deviceToken) {
        this.username = username;
        this.password = password;
        this.deviceToken = deviceToken;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
