// Stand-in for Android-Skin-Loader's cn.feng.skin.manager.util.StringUtils (no published
// artifact), the empty check the app calls on it.
package cn.feng.skin.manager.util;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return StringUtil.isEmpty(str);
    }
}
