package mivalor.mivalor.utils.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import mivalor.mivalor.utils.logging.L;

/**
 * A CookieStore that writes every cookie to SharedPreferences, so the session cookie survives a
 * restart. Each cookie is one preference holding its attributes as JSON text. Expiry is kept as an
 * absolute time, so a cookie loaded after a restart still expires when the server said it would;
 * cookies without an expiry (max-age -1) are kept until removed.
 *
 * Matching follows the java.net in-memory store: a cookie with a domain goes to every host that
 * domain matches, and a cookie without one goes back to the host it came from.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFS_NAME = "cookie_store";
    private static final String KEY_PREFIX = "cookie_";

    private static final long NO_EXPIRY = -1;

    private final SharedPreferences mPrefs;
    /** Cookies by key (name, domain, path), in the order they were added. */
    private final Map<String, Entry> mCookies = new LinkedHashMap<>();

    private static class Entry {
        HttpCookie cookie;
        /** Host of the URI the cookie was added for, or null. */
        String originHost;
        /** Absolute expiry in ms, or NO_EXPIRY. */
        long expiresAt;

        boolean hasExpired(long now) {
            return expiresAt != NO_EXPIRY && now >= expiresAt;
        }
    }

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    private void load() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = null;
        for (Map.Entry<String, ?> pref : mPrefs.getAll().entrySet()) {
            if (!pref.getKey().startsWith(KEY_PREFIX) || !(pref.getValue() instanceof String)) {
                continue;
            }
            Entry entry = decode((String) pref.getValue(), now);
            if (entry == null || entry.hasExpired(now)) {
                if (editor == null) editor = mPrefs.edit();
                editor.remove(pref.getKey());
                continue;
            }
            mCookies.put(keyOf(entry.cookie), entry);
        }
        if (editor != null) editor.apply();
        L.d(TAG, "loaded " + mCookies.size() + " cookies");
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        String key = keyOf(cookie);
        // A cookie with max-age 0 deletes the stored one of the same name, domain and path.
        if (cookie.getMaxAge() == 0) {
            if (mCookies.remove(key) != null) {
                mPrefs.edit().remove(KEY_PREFIX + key).apply();
            }
            return;
        }

        Entry entry = new Entry();
        entry.cookie = cookie;
        entry.originHost = uri != null ? uri.getHost() : null;
        entry.expiresAt = cookie.getMaxAge() < 0 ? NO_EXPIRY
                : System.currentTimeMillis() + cookie.getMaxAge() * 1000L;

        mCookies.remove(key);
        mCookies.put(key, entry);
        mPrefs.edit().putString(KEY_PREFIX + key, encode(entry)).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        if (uri == null) {
            throw new NullPointerException("uri is null");
        }
        removeExpired();
        String host = uri.getHost();
        List<HttpCookie> result = new ArrayList<>();
        if (host == null) {
            return result;
        }
        for (Entry entry : mCookies.values()) {
            String domain = entry.cookie.getDomain();
            if ((domain != null && domainMatches(domain, host))
                    || host.equalsIgnoreCase(entry.originHost)) {
                result.add(entry.cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        List<HttpCookie> result = new ArrayList<>();
        for (Entry entry : mCookies.values()) {
            result.add(entry.cookie);
        }
        return result;
    }

    @Override
    public synchronized List<URI> getURIs() {
        removeExpired();
        List<URI> result = new ArrayList<>();
        for (Entry entry : mCookies.values()) {
            if (entry.originHost == null) continue;
            try {
                URI uri = new URI("http", entry.originHost, null, null);
                if (!result.contains(uri)) {
                    result.add(uri);
                }
            } catch (URISyntaxException e) {
                L.e(TAG, e.getMessage());
            }
        }
        return result;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie is null");
        }
        String key = keyOf(cookie);
        if (mCookies.remove(key) != null) {
            mPrefs.edit().remove(KEY_PREFIX + key).apply();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean hadCookies = !mCookies.isEmpty();
        mCookies.clear();
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
        return hadCookies;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, Entry>> it = mCookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Entry> e = it.next();
            if (e.getValue().hasExpired(now)) {
                it.remove();
                if (editor == null) editor = mPrefs.edit();
                editor.remove(KEY_PREFIX + e.getKey());
            }
        }
        if (editor != null) editor.apply();
    }

    /**
     * Same identity as HttpCookie.equals: name and domain ignoring case, path exactly.
     */
    private static String keyOf(HttpCookie cookie) {
        String domain = cookie.getDomain() != null ? cookie.getDomain().toLowerCase(Locale.US) : "";
        String path = cookie.getPath() != null ? cookie.getPath() : "";
        return cookie.getName().toLowerCase(Locale.US) + "|" + domain + "|" + path;
    }

    /**
     * A domain matches its own host and the hosts under it; a leading dot is ignored. CookieManager
     * gives cookies from a dotless host (e.g. "localhost") the domain "localhost.local", so such
     * hosts are compared with ".local" appended.
     */
    private static boolean domainMatches(String domain, String host) {
        String d = domain.toLowerCase(Locale.US);
        String h = host.toLowerCase(Locale.US);
        if (d.startsWith(".")) {
            d = d.substring(1);
        }
        if (d.isEmpty()) {
            return false;
        }
        if (h.equals(d) || h.endsWith("." + d)) {
            return true;
        }
        if (h.indexOf('.') == -1) {
            h = h + ".local";
            return h.equals(d) || h.endsWith("." + d);
        }
        return false;
    }

    private static String encode(Entry entry) {
        HttpCookie c = entry.cookie;
        JsonObject json = new JsonObject();
        json.addProperty("name", c.getName());
        json.addProperty("value", c.getValue());
        json.addProperty("domain", c.getDomain());
        json.addProperty("path", c.getPath());
        json.addProperty("comment", c.getComment());
        json.addProperty("commentURL", c.getCommentURL());
        json.addProperty("portlist", c.getPortlist());
        json.addProperty("secure", c.getSecure());
        json.addProperty("httpOnly", c.isHttpOnly());
        json.addProperty("discard", c.getDiscard());
        json.addProperty("version", c.getVersion());
        json.addProperty("expiresAt", entry.expiresAt);
        json.addProperty("originHost", entry.originHost);
        return json.toString();
    }

    private static Entry decode(String text, long now) {
        try {
            JsonObject json = new JsonParser().parse(text).getAsJsonObject();
            HttpCookie c = new HttpCookie(json.get("name").getAsString(), string(json, "value"));
            c.setDomain(string(json, "domain"));
            c.setPath(string(json, "path"));
            c.setComment(string(json, "comment"));
            c.setCommentURL(string(json, "commentURL"));
            c.setPortlist(string(json, "portlist"));
            c.setSecure(json.get("secure").getAsBoolean());
            c.setHttpOnly(json.get("httpOnly").getAsBoolean());
            c.setDiscard(json.get("discard").getAsBoolean());
            c.setVersion(json.get("version").getAsInt());

            Entry entry = new Entry();
            entry.cookie = c;
            entry.originHost = string(json, "originHost");
            entry.expiresAt = json.get("expiresAt").getAsLong();
            // The cookie's own clock starts now, so its max-age is what is left of the expiry.
            c.setMaxAge(entry.expiresAt == NO_EXPIRY ? -1
                    : Math.max(0, (entry.expiresAt - now) / 1000));
            return entry;
        } catch (RuntimeException e) {
            L.e(TAG, "cannot read stored cookie: " + e.getMessage());
            return null;
        }
    }

    private static String string(JsonObject json, String name) {
        JsonElement e = json.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
