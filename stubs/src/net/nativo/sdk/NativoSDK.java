// Stand-in for the Nativo SDK (not available here): answers each section request on the main
// looper, as the SDK would, with two placeholder ads built from the section URL (one NATIVE, one
// CLICKOUT, both landing on the section URL), or a failure when failRequests is set.
package net.nativo.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.Arrays;
import java.util.List;

public class NativoSDK {
    /** Test switch: when true every request fails. */
    public static boolean failRequests;

    private static NativoSDK instance;

    public static synchronized NativoSDK sharedInstance(Context context) {
        if (instance == null) instance = new NativoSDK();
        return instance;
    }

    public static void enableDevLogs(boolean enable) {}
    public static void enableTestAdvertisements(boolean enable) {}

    public void adContentForSection(final String sectionUrl, final NativoAdListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failRequests) {
                listener.nativoAdResponseFailure(new Exception("No Nativo ads for " + sectionUrl));
                return;
            }
            List<NativoAdData> ads = Arrays.asList(
                    new NativoAdData(NativoAdData.NtvAdType.NATIVE, sectionUrl + "#1", "Ad: sponsored story",
                            "Placeholder Nativo ad for " + sectionUrl, "Nativo", sectionUrl),
                    new NativoAdData(NativoAdData.NtvAdType.CLICKOUT, sectionUrl + "#2", "Ad: sponsored link",
                            "Placeholder Nativo ad for " + sectionUrl, "Nativo", sectionUrl));
            listener.nativoAdResponseSuccess(ads);
        });
    }

    public interface NativoAdListener {
        void nativoAdResponseSuccess(List<NativoAdData> ads);
        void nativoAdResponseFailure(Exception e);
    }

    public interface NativoInfiniteScrollAdListener {
        void nativoInfiniteScrollAdSuccess(NativoAdData ad);
        void nativoInfiniteScrollAdFailure(Exception e);
    }
}
