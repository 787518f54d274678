/*
 * Reads parts of the device's default Locale and adds a script code for Chinese. getLocaleScript
 * returns the locale's own script when there is one, otherwise Hant for zh in HK, TW or MO and
 * Hans for any other zh, and otherwise an empty string. getLocaleLanguage adds that script to zh
 * only, so zh_TW gives zh-Hant.
 */
package com.eldatec.libs.core;

import android.os.Build;

import java.util.Locale;

/**
 * Static commodity class to Access localization properties
 *
 */
public class Localization {
    public static String getLocaleScript() {
        // Locale.getScript exists only from API 21, hence the version check; an empty script falls
        // through to the country rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Locale.getDefault().getScript() != null && Locale.getDefault().getScript().length() > 0){
            return Locale.getDefault().getScript();
        }
        if (getLocaleSimpleLanguage().equals("zh")) {
            if (getLocaleCountry().equals("HK") || getLocaleCountry().equals("TW") || getLocaleCountry().equals("MO")) {
                return "Hant";
            } else {
                return "Hans";
            }
        }
        return "";
    }

    public static String getLocaleSimpleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocaleLanguage() {
        String script = getLocaleScript();
        if (getLocaleSimpleLanguage().equals("zh")) {
            return getLocaleSimpleLanguage() + "-" + script;
        } else {
            return getLocaleSimpleLanguage();
        }
    }

    public static String getLocaleCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getLocaleVariant() {
        return Locale.getDefault().getVariant() ;
    }
}
