// Stand-in for LitePal's org.litepal.tablemanager.Connector (LitePal is not served by Maven
// Central): opens the database that assets/litepal.xml describes, e.g.
//     <litepal>
//         <dbname value="notice" />
//         <version value="1" />
//         <list><mapping class="com.sellalia.common.bean.Notice" /></list>
//     </litepal>
// and makes one table per mapped class: named after the class, an "id" key and one column per
// instance field of a plain type (numbers, boolean, String). A new version rebuilds the tables.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.LitePalApplication;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class Connector {

    private static SQLiteOpenHelper sHelper;

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            sHelper = openHelper(LitePalApplication.getContext());
        }
        return sHelper.getWritableDatabase();
    }

    /** The fields stored for a mapped class: instance fields of plain types, the base class's aside. */
    public static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && sqlType(field.getType()) != null) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == boolean.class || type == Integer.class || type == Long.class
                || type == Short.class || type == Byte.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == double.class || type == float.class || type == Double.class || type == Float.class) {
            return "REAL";
        }
        return type == String.class || type == char.class || type == Character.class ? "TEXT" : null;
    }

    private static SQLiteOpenHelper openHelper(Context context) {
        String name = "litepal";
        int version = 1;
        final List<String> classes = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("dbname".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value"));
                } else if ("mapping".equals(parser.getName())) {
                    classes.add(parser.getAttributeValue(null, "class"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("assets/litepal.xml can't be read", e);
        }
        return new SQLiteOpenHelper(context, name.endsWith(".db") ? name : name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String className : classes) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                            .append(table(className)).append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
                    for (Field field : columns(type(className))) {
                        sql.append(", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
                    }
                    db.execSQL(sql.append(")").toString());
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (String className : classes) {
                    // The tables' rows are lost here; LitePal's own upgrade alters the tables and
                    // keeps their data.
                    db.execSQL("DROP TABLE IF EXISTS " + table(className));
                }
                onCreate(db);
            }
        };
    }

    /** A mapped class's table: its simple name. */
    public static String table(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static Class<?> type(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("litepal.xml maps a missing class " + className, e);
        }
    }
}
