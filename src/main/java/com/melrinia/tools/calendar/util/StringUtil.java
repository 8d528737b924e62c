package com.melrinia.tools.calendar.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[\\w!?/+\\-_~;.,*&@#$%()'=:\\[\\]]+");

    /**
     * True for null as well as for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean containURL(String str) {
        return !extractURL(str).isEmpty();
    }

    /**
     * The http and https URLs in the text, in order of appearance. Null gives an empty list.
     */
    public static List<String> extractURL(String str) {
        List<String> urls = new ArrayList<>();
        if (isEmpty(str)) {
            return urls;
        }
        Matcher matcher = URL_PATTERN.matcher(str);
        while (matcher.find()) {
            urls.add(matcher.group());
        }
        return urls;
    }

    /**
     * Line breaks become spaces, so the text fits a single-line label.
     */
    public static String toSingleLine(String str) {
        if (str == null) {
            return null;
        }
        return str.replaceAll("\\r\\n|\\r|\\n", " ");
    }

}
