package banners;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

/**
 * Stand-in for the ad banners, which are outside this code: it adds nothing.
 */
public final class BannerHelper {

    private BannerHelper() {
    }

    /**
     * Ignores every argument, so callers may pass any ids and flags.
     */
    public static void addBanners(ViewGroup container, String eventId, String itemId, FragmentActivity activity, boolean agendaStyle, boolean top, boolean bottom) {
    }
}
