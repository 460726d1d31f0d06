// Stand-in for Android-Skin-Loader's cn.feng.skin.manager.base.SkinBaseFragment (no published
// artifact): the base of the app's fragments. Screens read skinned colours through SkinManager
// when they draw, so nothing more is kept here.
package cn.feng.skin.manager.base;

import android.support.v4.app.Fragment;

public class SkinBaseFragment extends Fragment {
}
