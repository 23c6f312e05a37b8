package viewmodels;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The session screen's state that outlives its view: the unread count of the session's chat.
 */
public class SessionViewModel extends ViewModel {

    /**
     * Exposed as mutable, so any holder can both set and observe the value.
     */
    private final MutableLiveData<Integer> positionData = new MutableLiveData<>();

    public MutableLiveData<Integer> getPositionData() {
        return positionData;
    }
}
