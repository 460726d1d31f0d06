// Stand-in for android.arch.lifecycle.MutableLiveData (Android Architecture Components
// livedata-core 1.x, not served by Maven Central).
package android.arch.lifecycle;

/** A LiveData whose value anyone may set. */
public class MutableLiveData<T> extends LiveData<T> {

    @Override
    public void setValue(T value) {
        super.setValue(value);
    }

    @Override
    public void postValue(T value) {
        super.postValue(value);
    }
}
