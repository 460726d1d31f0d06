// Stand-in for Android-Skin-Loader's cn.feng.skin.manager.loader.SkinManager (no published
// artifact). The default skin is the app's own resources. A skin file is plain text, one colour
// resource per line:
//     ql_text_main = #FFDDDDDD
//     text_main_red_selector = checked:#FFF24957 #FFDDDDDD
// a colour as #AARRGGBB, or for a state list, state:colour pairs (state_checked, state_selected,
// ... written without "state_") followed by the default colour. Names the skin lacks keep the
// app's own colour. The loaded file's path is kept, so load() brings the skin back at the next start.
package cn.feng.skin.manager.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import cn.feng.skin.manager.listener.ILoaderListener;

public class SkinManager {

    private static final String PREFS = "skin_manager";
    private static final String KEY_SKIN_PATH = "skin_path";

    private static final SkinManager INSTANCE = new SkinManager();

    private Context context;
    /** Colours of the loaded skin by resource name; null while the default skin is on. */
    private Map<String, ColorStateList> skinColors;

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** Loads the skin that was on when the app last ran, or keeps the default one. */
    public void load() {
        String path = prefs().getString(KEY_SKIN_PATH, null);
        if (path != null) {
            load(path, null);
        }
    }

    public void load(String skinPath, ILoaderListener callback) {
        if (callback != null) {
            callback.onStart();
        }
        Map<String, ColorStateList> colors = new HashMap<>();
        Properties entries = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(skinPath), "UTF-8")) {
            entries.load(reader);
            for (String name : entries.stringPropertyNames()) {
                colors.put(name, parseColors(entries.getProperty(name).trim()));
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailed();
            }
            return;
        }
        skinColors = colors;
        prefs().edit().putString(KEY_SKIN_PATH, skinPath).apply();
        if (callback != null) {
            callback.onSuccess();
        }
    }

    public void restoreDefaultTheme() {
        skinColors = null;
        prefs().edit().remove(KEY_SKIN_PATH).apply();
    }

    public int getColor(int resId) {
        ColorStateList skinned = skinned(resId);
        return skinned != null ? skinned.getDefaultColor() : ContextCompat.getColor(context, resId);
    }

    public ColorStateList getColorStateList(int resId) {
        ColorStateList skinned = skinned(resId);
        return skinned != null ? skinned : ContextCompat.getColorStateList(context, resId);
    }

    private ColorStateList skinned(int resId) {
        Map<String, ColorStateList> colors = skinColors;
        return colors == null ? null : colors.get(context.getResources().getResourceEntryName(resId));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "#AARRGGBB", or "state:#AARRGGBB ... #AARRGGBB" with the default colour last. */
    private static ColorStateList parseColors(String value) throws Exception {
        String[] parts = value.split("\\s+");
        int[][] states = new int[parts.length][];
        int[] colors = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            int colon = parts[i].indexOf(':');
            states[i] = colon < 0 ? new int[0]
                    : new int[]{android.R.attr.class.getField("state_" + parts[i].substring(0, colon)).getInt(null)};
            colors[i] = Color.parseColor(parts[i].substring(colon + 1));
        }
        return new ColorStateList(states, colors);
    }
}
