// Stand-in for android.arch.lifecycle.ViewModelStoreOwner (Android Architecture Components
// viewmodel 1.x, not served by Maven Central).
package android.arch.lifecycle;

/** Something that keeps a ViewModelStore (FragmentActivity, Fragment). */
public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}
