// Stand-in for Android-Skin-Loader's cn.feng.skin.manager.listener.ILoaderListener (no published
// artifact): told how loading a skin file went.
package cn.feng.skin.manager.listener;

public interface ILoaderListener {
    void onStart();

    void onSuccess();

    void onFailed();
}
