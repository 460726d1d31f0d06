// Stand-in for android.arch.lifecycle.ViewModel (Android Architecture Components viewmodel 1.x,
// not served by Maven Central).
package android.arch.lifecycle;

/** State kept across configuration changes in a ViewModelStore; cleared with the store. */
public abstract class ViewModel {

    protected void onCleared() {
    }
}
