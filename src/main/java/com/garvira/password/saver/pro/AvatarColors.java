/*
 * Picks an avatar color for a name. A brand color is used when the lowercased name equals or
 * contains a known key. Otherwise one of twelve fallback colors is chosen from the name's
 * hashCode, so the same name always maps to the same fallback.
 */
package com.garvira.password.saver.pro;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AvatarColors {

    /**
     * Maps lowercase keys to hex strings, which colorFor parses with Color.parseColor. Because
     * this is a HashMap, its iteration order is unspecified.
     */
    public static final HashMap BRAND_COLORS = new HashMap();

    public static final int[] FALLBACK_COLORS = new int[]{
        -1023342, -6982195, -10177034, -11549705, -11684180, -8271996, -5319295, -10929,
        -18611, -30107, -6190977, -7297874
    };

    static {
        // Apps and Platforms
        BRAND_COLORS.put("facebook", "#1877F2");
        BRAND_COLORS.put("instagram", "#E4405F");
        BRAND_COLORS.put("twitter", "#1DA1F2");
        BRAND_COLORS.put("x", "#000000");
        BRAND_COLORS.put("x.com", "#000000");
        BRAND_COLORS.put("linkedin", "#0A66C2");
        BRAND_COLORS.put("google", "#4285F4");
        BRAND_COLORS.put("microsoft", "#F25022");
        BRAND_COLORS.put("github", "#181717");
        BRAND_COLORS.put("youtube", "#FF0000");
        BRAND_COLORS.put("netflix", "#E50914");
        BRAND_COLORS.put("spotify", "#1DB954");
        BRAND_COLORS.put("paypal", "#003087");
        BRAND_COLORS.put("dropbox", "#0061FF");
        BRAND_COLORS.put("whatsapp", "#25D366");
        BRAND_COLORS.put("snapchat", "#FFFC00");
        BRAND_COLORS.put("tiktok", "#000000");
        BRAND_COLORS.put("telegram", "#2AABEE");
        BRAND_COLORS.put("discord", "#5865F2");

        // E-commerce
        BRAND_COLORS.put("amazon", "#FF9900");

        BRAND_COLORS.put("apple", "#000000");
        BRAND_COLORS.put("icloud", "#000000");

        BRAND_COLORS.put("pinterest", "#E60023");
        BRAND_COLORS.put("reddit", "#FF4500");
        BRAND_COLORS.put("slack", "#4A154B");
        BRAND_COLORS.put("uber", "#000000");

        BRAND_COLORS.put("daraz", "#F57224");
        BRAND_COLORS.put("foodpanda", "#D70F64");
    }

    public static int colorFor(String name) {
        // A name that is empty or only whitespace gets a fixed color without a map lookup.
        if (name.trim().isEmpty()) {
            return -10453621;
        }

        // Single-letter keys must match exactly, longer keys match as substrings
        String key = name.toLowerCase();
        Iterator iterator = BRAND_COLORS.entrySet().iterator();
        // The loop returns on the first hit. When several keys occur in one name, such as youtube
        // and uber in youtuber, the winning color depends on map iteration order.
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (key.equals(entry.getKey())) {
                return Color.parseColor((String) entry.getValue());
            } else if (((String) entry.getKey()).length() != 1) {
                if (key.contains((String) entry.getKey())) {
                    return Color.parseColor((String) entry.getValue());
                }
            }
        }

        // Java's remainder keeps the sign, giving -11 to 11, and abs turns that into 0 to 11. For
        // example, a hashCode of -25 gives -1, then 1, which selects FALLBACK_COLORS[1]. The
        // second modulo leaves that range unchanged.
        int positive = Math.abs(name.hashCode() % FALLBACK_COLORS.length);
        return FALLBACK_COLORS[positive % FALLBACK_COLORS.length];
    }
}
