// Stand-in for Android-Skin-Loader's cn.feng.skin.manager.base.SkinBaseFragmentActivity (no
// published artifact): the base of the app's activities. Screens read skinned colours through
// SkinManager when they draw, so nothing more is kept here.
package cn.feng.skin.manager.base;

import android.support.v4.app.FragmentActivity;

public class SkinBaseFragmentActivity extends FragmentActivity {
}
