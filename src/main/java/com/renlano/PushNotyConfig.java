/*
 * Holds push notification fields as static strings, each empty until assigned.
 */
package com.renlano;

public class PushNotyConfig {
    public static String imageUrl = "";
    public static String title = "";
    public static String content = "";
    public static String gameUrl = "";
}
