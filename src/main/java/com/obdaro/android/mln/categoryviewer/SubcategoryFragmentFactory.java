/*
 * Maps a subcategory to the fragment that displays it. createSubcategoryView switches on the
 * subcategory type and creates the matching fragment, passing the category and subcategory ids or,
 * for web and audio types, the subcategory's first path. A null subcategory, an unlisted type, or
 * a radar page that cannot be shown falls back to UnsupportFragment, a padded text placeholder, so
 * the result is never null.
 */
package com.obdaro.android.mln.categoryviewer;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.fragment.TrafficFragment;
import com.obdaro.android.mln.app.fragment.WeatherForecastFragment;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.audio.data.PlayableAudioEntry;
import com.obdaro.android.mln.audio.views.StreamingAudioFragment;
import com.obdaro.android.mln.categoryviewer.articlestream.SubcategoryArticleStreamFragment;
import com.obdaro.android.mln.categoryviewer.webfragments.WebViewFragment;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.uri.MlnNavUri;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Iterator;

public class SubcategoryFragmentFactory {
    /**
     * Argument key under which the placeholder keeps the id it displays.
     */
    private static final String INDEX_KEY = "index";

    /**
     * Placeholder that shows "Unsupported" followed by an id. It must be built through
     * newInstance, because getShownIndex reads the arguments without a null check.
     */
    public static class UnsupportFragment extends Fragment {

        /**
         * The index is null when the subcategory was null, which shows as "Unsupported null".
         */
        public static UnsupportFragment newInstance(String index) {
            UnsupportFragment f = new UnsupportFragment();

            // Supply index input as an argument.
            Bundle args = new Bundle();
            args.putString(INDEX_KEY, index);
            f.setArguments(args);

            return f;
        }

        public String getShownIndex() {
            return getArguments().getString(INDEX_KEY);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView rtn;
            // With no container the fragment is not being placed in a layout, so no view is built.
            if (container == null) {
                rtn = null;
            } else {
                rtn = new TextView(getActivity());
                // Converts 4dp to pixels using the screen density and truncates the result; for
                // example, density 2.0 gives 8 pixels on every side.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        4, getActivity().getResources().getDisplayMetrics());
                rtn.setPadding(padding, padding, padding, padding);
                rtn.setText("Unsupported " + getShownIndex());
            }
            return rtn;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            // Keeps the saved state bundle from being empty.
            outState.putString("FAKE_KEY", "FAKE_VALUE");
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * The context is used only for the Play Services check and for the string resource in the
     * audio case. categoryId is passed through unchanged to the fragments that take it.
     */
    public static Fragment createSubcategoryView(Context context, String categoryId, @Nullable Subcategory subcategory) {
        Fragment rtn = null;
        if (subcategory != null) {
            switch (subcategory.getSubcategoryType()) {
                // All three article-like types share the stream fragment.
                case ARTICLE:
                case ARTICLE_STREAM:
                case PUSH:
                    rtn = SubcategoryArticleStreamFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case WEB_VIEW:
                    String path = getPathForSubcategory(subcategory);
                    // Any path containing ".m3u", which also matches ".m3u8", goes to
                    // VideoFragment, so "live/index.m3u8" plays as video; every other path loads
                    // in WebViewFragment.
                    if (path.contains(".m3u")) {
                        rtn = VideoFragment.newInstance(categoryId, subcategory.getId(), path);
                    } else {
                        rtn = WebViewFragment.newInstance(categoryId, subcategory.getId(), path);
                    }
                    break;
                case TRAFFIC:
                    rtn = TrafficFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case SLIDESHOW:
                    rtn = GalleryGridFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case MULTI_SLIDESHOW:
                    rtn = MultiGalleryFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case VIDEO:
                    rtn = MultiGalleryFragment.newInstance(categoryId, subcategory.getId());
                    break;
                case WEATHER:
                    // The weather fragment receives neither id and only an absent Optional.
                    rtn = WeatherForecastFragment.newInstance(Optional.absent());
                    break;
                case RADAR:
                    // Radar needs Play Services to report SUCCESS and a radar provider to be
                    // registered; otherwise rtn stays null and the placeholder is used below.
                    int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                    if (playServicesStatus == ConnectionResult.SUCCESS && MobileLocalNews.getWeatherModule().getRadarProvider() != null) {
                        rtn = MobileLocalNews.getWeatherModule().getRadarProvider().newRadarFragment(null);
                    } else {
                        rtn = null;
                    }
                    break;
                case AUDIO_STREAM:
                    // The entry combines the first path, the image URL, the localized streaming
                    // label, the name, the subcategory itself, and a navigation URI built from the
                    // parent's id and this id. getParent must be non-null here.
                    PlayableAudioEntry entry = new PlayableAudioEntry(
                            getPathForSubcategory(subcategory),
                            subcategory.getImageUrl(),
                            context.getString(R.string.streaming),
                            subcategory.getName(),
                            subcategory,
                            new MlnNavUri(
                                    subcategory.getParent().getId(),
                                    subcategory.getId())
                    );
                    rtn = StreamingAudioFragment.newInstance(entry);
                    break;
                case UGC:
                    rtn = UGCFragment.newInstance(categoryId, subcategory.getId());
                    break;
                // Types not listed leave rtn null, which sends them to the placeholder.
                default:
                    break;

            }
        }
        // This fallback guarantees callers never get null, whatever the type or radar outcome.
        if (rtn == null) {
            rtn = UnsupportFragment.newInstance(subcategory != null ? subcategory.getId() : null);
        }
        return rtn;
    }


    /**
     * Returns the first entry of the subcategory's path collection, which the WEB_VIEW and
     * AUDIO_STREAM cases use. An empty collection throws IllegalStateException naming the
     * subcategory.
     */
    private static String getPathForSubcategory(Subcategory subcategory) {
        Iterator<String> paths = subcategory.get().iterator();
        Preconditions.checkState(paths.hasNext(), "Subcategory found without a defined path " + subcategory);
        return paths.next();
    }
}
