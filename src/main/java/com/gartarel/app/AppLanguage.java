package com.gartarel.app;

import android.content.Context;
import android.util.SparseArray;

/**
 * Chooses the language of texts the app builds in Java code, such as the alarm notification texts.
 * set stores the choice in a private SharedPreferences file, and text reads it again on every
 * call. When the stored language is "he" and the table holds the resource id, text returns that
 * table string; otherwise it returns the string resource. A change made by set therefore takes
 * effect on the next text call.
 */
final class AppLanguage {
    private static final String PREFS = "gartarel_language";
    private static final String KEY = "language";
    /**
     * Hebrew texts keyed by string resource id, filled once by the static block when the class
     * loads and only read afterwards.
     */
    private static final SparseArray<String> HEBREW = new SparseArray<>();

    static {
        // Each entry overrides the resource with the same id; an id missing here is shown from
        // resources even in Hebrew mode.
        HEBREW.put(R.string.alarmChannelName, "\u05d8\u05d9\u05d9\u05de\u05e8\u05d9\u05dd \u05e9\u05dc \u05de\u05e0\u05d5\u05d7\u05d4 \u05d5\u05e1\u05d8\u05d9\u05dd");
        HEBREW.put(R.string.alarmChannelDescription, "\u05de\u05e6\u05dc\u05e6\u05dc \u05db\u05e9\u05d6\u05de\u05df \u05d4\u05de\u05e0\u05d5\u05d7\u05d4 \u05d0\u05d5 \u05e1\u05d8 \u05de\u05ea\u05d5\u05d6\u05de\u05df \u05de\u05e1\u05ea\u05d9\u05d9\u05dd");
        HEBREW.put(R.string.alarmDefaultTitle, "\u05d4\u05d6\u05de\u05df \u05e0\u05d2\u05de\u05e8");
        HEBREW.put(R.string.alarmStop, "\u05e2\u05e6\u05d9\u05e8\u05d4");
        HEBREW.put(R.string.trainingChannelName, "\u05d0\u05d9\u05de\u05d5\u05df \u05e4\u05e2\u05d9\u05dc");
        HEBREW.put(R.string.trainingChannelDescription, "\u05de\u05e6\u05d9\u05d2 \u05d0\u05ea \u05d8\u05d9\u05d9\u05de\u05e8 \u05d4\u05de\u05e0\u05d5\u05d7\u05d4 \u05d5\u05d4\u05e1\u05d8 \u05d1\u05d6\u05de\u05df \u05d4\u05d0\u05d9\u05de\u05d5\u05df, \u05d2\u05dd \u05d1\u05de\u05e1\u05da \u05d4\u05e0\u05e2\u05d9\u05dc\u05d4");
        HEBREW.put(R.string.noCalendarApp, "\u05dc\u05d0 \u05e0\u05de\u05e6\u05d0\u05d4 \u05d1\u05d8\u05dc\u05e4\u05d5\u05df \u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d9\u05ea \u05d9\u05d5\u05de\u05df");
        HEBREW.put(R.string.noCalendarAccount, "\u05d0\u05d9\u05df \u05d1\u05d8\u05dc\u05e4\u05d5\u05df \u05d9\u05d5\u05de\u05df \u05e9\u05d0\u05e4\u05e9\u05e8 \u05dc\u05d4\u05d5\u05e1\u05d9\u05e3 \u05d0\u05dc\u05d9\u05d5 \u05d0\u05ea \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea. \u05d4\u05d5\u05e1\u05d9\u05e4\u05d5 \u05d0\u05ea \u05d7\u05e9\u05d1\u05d5\u05df Google \u05d1\u05d4\u05d2\u05d3\u05e8\u05d5\u05ea \u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05d5\u05e0\u05e1\u05d5 \u05e9\u05d5\u05d1.");
        HEBREW.put(R.string.calendarPermissionDenied, "\u05db\u05d3\u05d9 \u05dc\u05d4\u05d5\u05e1\u05d9\u05e3 \u05d0\u05ea \u05d4\u05ea\u05d5\u05db\u05e0\u05d9\u05ea \u05dc\u05d9\u05d5\u05de\u05df, gartaRel \u05e6\u05e8\u05d9\u05db\u05d4 \u05d2\u05d9\u05e9\u05d4 \u05dc\u05d9\u05d5\u05de\u05df. \u05d0\u05e4\u05e9\u05e8 \u05dc\u05d0\u05e9\u05e8 \u05d0\u05ea \u05d6\u05d4 \u05d1\u05d4\u05d2\u05d3\u05e8\u05d5\u05ea \u05d4\u05d8\u05dc\u05e4\u05d5\u05df, \u05ea\u05d7\u05ea \u05d0\u05e4\u05dc\u05d9\u05e7\u05e6\u05d9\u05d5\u05ea, gartaRel, \u05d4\u05e8\u05e9\u05d0\u05d5\u05ea.");
        HEBREW.put(R.string.exactAlarmTitle, "\u05dc\u05e6\u05dc\u05e6\u05dc \u05d1\u05d3\u05d9\u05d5\u05e7 \u05d1\u05d6\u05de\u05df?");
        HEBREW.put(R.string.exactAlarmMessage, "\u05db\u05d3\u05d9 \u05dc\u05e6\u05dc\u05e6\u05dc \u05d1\u05e8\u05d2\u05e2 \u05e9\u05d4\u05de\u05e0\u05d5\u05d7\u05d4 \u05e0\u05d2\u05de\u05e8\u05ea, \u05d2\u05dd \u05db\u05e9\u05d4\u05de\u05e1\u05da \u05e0\u05e2\u05d5\u05dc, gartaRel \u05e6\u05e8\u05d9\u05db\u05d4 \u05d4\u05e8\u05e9\u05d0\u05d4 \u05dc\u05d4\u05d2\u05d3\u05d9\u05e8 \u05d4\u05ea\u05e8\u05d0\u05d5\u05ea. \u05d1\u05de\u05e1\u05da \u05d4\u05d1\u05d0, \u05d4\u05e4\u05e2\u05d9\u05dc\u05d5 \u05d0\u05ea \"\u05d4\u05ea\u05e8\u05ea \u05d4\u05d2\u05d3\u05e8\u05d4 \u05e9\u05dc \u05e9\u05e2\u05d5\u05e0\u05d9\u05dd \u05de\u05e2\u05d5\u05e8\u05e8\u05d9\u05dd \u05d5\u05ea\u05d6\u05db\u05d5\u05e8\u05d5\u05ea\".");
        HEBREW.put(R.string.exactAlarmAllow, "\u05d0\u05d9\u05e9\u05d5\u05e8");
        HEBREW.put(R.string.exactAlarmLater, "\u05dc\u05d0 \u05e2\u05db\u05e9\u05d9\u05d5");
    }

    private AppLanguage() {}

    /**
     * Any value other than exactly "he", including null or "HE", is stored as "en", so the key
     * only ever holds those two values; for example, set(context, "fr") stores "en". apply updates
     * the in-memory preferences at once and writes to disk in the background.
     */
    static void set(Context context, String language) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, "he".equals(language) ? "he" : "en")
            .apply();
    }

    static String text(Context context, int resId) {
        // With nothing stored yet, the default "en" applies, so a fresh install reads resource
        // strings.
        String hebrew = "he".equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "en"))
            ? HEBREW.get(resId)
            : null;
        // SparseArray.get returns null for a missing id, which sends that id to context.getString
        // too.
        return hebrew == null ? context.getString(resId) : hebrew;
    }
}
