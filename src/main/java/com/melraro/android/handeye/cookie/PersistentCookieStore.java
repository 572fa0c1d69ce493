/*
 * Keeps cookies in a JDK in-memory CookieStore, which does the matching, and mirrors each added
 * cookie as a JSON string in the "cookies" SharedPreferences. Each entry is keyed by URI, name,
 * domain and path. The constructor reloads these entries, turning each stored absolute expiry back
 * into a remaining max-age and skipping cookies already expired. Reads go straight to the memory
 * store, while add, remove and removeAll change both stores.
 */
package com.melraro.android.handeye.cookie;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore that outlives the process: the cookies are matched by the JDK's in-memory
 * store and kept in SharedPreferences ("cookies"), one entry per URI, name, domain and path.
 */
public class PersistentCookieStore implements CookieStore {
    private final CookieStore mStore = new CookieManager().getCookieStore();
    private final SharedPreferences mPrefs;

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.getBoolean("secure"));
                cookie.setVersion(json.getInt("version"));
                long expiry = json.getLong("expiry");
                // An expiry of -1 marks a session cookie. Otherwise the remaining whole seconds
                // are used: an expiry 90 000 ms ahead gives max-age 90, and a past expiry gives 0,
                // which hasExpired reports as expired, so that cookie is not loaded.
                cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
                if (!cookie.hasExpired()) {
                    mStore.add(new URI(json.getString("uri")), cookie);
                }
            } catch (Exception e) {
                // Any entry that fails to load is deleted from preferences so it is not tried
                // again on the next start: bad JSON, a missing field or a malformed URI.
                mPrefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    private static String key(URI uri, HttpCookie cookie) {
        // The key joins the four parts with "|", and a null domain or path shows as "null". The
        // same cookie added again for the same URI therefore overwrites its stored entry.
        return uri + "|" + cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        mStore.add(uri, cookie);
        try {
            // The relative max-age is stored as an absolute time in milliseconds so the
            // constructor can restore it later. A max-age of 60 saved at time t stores t + 60000.
            JSONObject json = new JSONObject()
                    .put("uri", uri.toString())
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("version", cookie.getVersion())
                    .put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            mPrefs.edit().putString(key(uri, cookie), json.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        mPrefs.edit().remove(key(uri, cookie)).apply();
        return mStore.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        // This clears the whole "cookies" preferences file.
        mPrefs.edit().clear().apply();
        return mStore.removeAll();
    }
}
