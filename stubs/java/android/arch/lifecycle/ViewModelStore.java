// Stand-in for android.arch.lifecycle.ViewModelStore (Android Architecture Components viewmodel
// 1.x, not served by Maven Central).
package android.arch.lifecycle;

import java.util.HashMap;
import java.util.Map;

/** The ViewModels of one owner, by key; clear() releases them all. */
public class ViewModelStore {

    private final Map<String, ViewModel> mMap = new HashMap<>();

    final void put(String key, ViewModel viewModel) {
        ViewModel old = mMap.put(key, viewModel);
        if (old != null) {
            old.onCleared();
        }
    }

    final ViewModel get(String key) {
        return mMap.get(key);
    }

    public final void clear() {
        for (ViewModel viewModel : mMap.values()) {
            viewModel.onCleared();
        }
        mMap.clear();
    }
}
