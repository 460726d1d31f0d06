// Stand-in for android.arch.lifecycle.Observer (Android Architecture Components livedata-core 1.x,
// not served by Maven Central).
package android.arch.lifecycle;

/** Receives each value a LiveData delivers. */
public interface Observer<T> {
    void onChanged(T t);
}
