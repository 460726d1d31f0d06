package com.sellalia.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * ini 配置文件: [section] 下的 key=value 行; 以 ; 或 # 开头的行是注释.
 * 文本来自 assets (readText) 或应用的 files 目录 (loadFile).
 */
public class IniFile {

    private static final String TAG = "IniFile";

    /**
     * Section name to key/value map. Repeated sections merge, and a repeated key keeps the last
     * value.
     */
    private final Map<String, Map<String, String>> sections = new HashMap<>();

    public IniFile() {
    }

    /**
     * 读取 assets 下的配置文件
     */
    public IniFile(Context context, String name) {
        // A missing asset parses as empty text, so every getter returns its default.
        parse(readText(context, name));
    }

    /**
     * assets 下文件的文本, 读不到时为空串
     */
    public String readText(Context context, String name) {
        try {
            return readAll(context.getAssets().open(name));
        } catch (IOException e) {
            Logger.error(TAG, "readText " + name + ": " + e.toString());
            return "";
        }
    }

    /**
     * 读取应用 files 目录下的配置文件 (服务器下发的配置, 见 QlMobileApp.saveConfigFile)
     */
    public void loadFile(Context context, String name) {
        try {
            parse(readAll(context.openFileInput(name)));
        } catch (IOException e) {
            Logger.error(TAG, "loadFile " + name + ": " + e.toString());
        }
    }

    public void parse(String text) {
        // Null text is ignored, leaving the parsed sections unchanged.
        if (text == null) {
            return;
        }
        Map<String, String> current = null;
        // Accepts \r\n, \n and \r line endings.
        for (String raw : text.split("\r?\n|\r")) {
            // saveConfigFile 在文本前写了一个字节的 BOM 标记
            String line = raw.replace("\uFEFF", "").replace("\uFFFD", "").trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).trim();
                current = sections.get(name);
                if (current == null) {
                    current = new HashMap<>();
                    sections.put(name, current);
                }
                continue;
            }
            int eq = line.indexOf('=');
            // Lines before the first section, without '=', or with nothing before it are skipped.
            // Only the first '=' splits, so "a=b=c" gives key a and value "b=c".
            if (current != null && eq > 0) {
                current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    public String getString(String section, String key, String def) {
        Map<String, String> keys = sections.get(section);
        String value = keys == null ? null : keys.get(key);
        return value == null ? def : value;
    }

    public int getInt(String section, String key, int def) {
        String value = getString(section, key, null);
        if (value == null) {
            return def;
        }
        try {
            // A non-integer value gives def instead of throwing.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean readBoolean(String section, String key, boolean def) {
        // Only "true" in any case or "1" counts as true. Any other non-empty value is false, and
        // an empty value gives def.
        String value = getString(section, key, "");
        if (value.isEmpty()) {
            return def;
        }
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * The stream is always closed, and the bytes are decoded as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
