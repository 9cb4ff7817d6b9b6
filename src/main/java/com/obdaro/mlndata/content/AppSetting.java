/*
 * Holds one setting's name and value, exposed through getters and never changed here.
 */
package com.obdaro.mlndata.content;

/**
 * One name/value pair of an app's settings feed.
 */
public class AppSetting {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
