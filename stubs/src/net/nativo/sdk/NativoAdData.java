// Stand-in for the Nativo SDK (not available here): one sponsored-content ad.
package net.nativo.sdk;

import java.io.Serializable;

public class NativoAdData implements Serializable {
    public enum NtvAdType { NATIVE, CLICKOUT }

    private final NtvAdType adType;
    private final String placementID, title, previewText, authorName, sponsoredArticleURL;

    NativoAdData(NtvAdType adType, String placementID, String title, String previewText, String authorName, String url) {
        this.adType = adType;
        this.placementID = placementID;
        this.title = title;
        this.previewText = previewText;
        this.authorName = authorName;
        this.sponsoredArticleURL = url;
    }

    public NtvAdType getAdType() { return adType; }
    public String getPlacementID() { return placementID; }
    public String getTitle() { return title; }
    public String getPreviewText() { return previewText; }
    public String getAuthorName() { return authorName; }
    public String getSponsoredArticleURL() { return sponsoredArticleURL; }
    // The placeholder has no pictures.
    public String getPreviewImageURL() { return null; }
    public String getAuthorImg() { return null; }
    public boolean isAdContentAvailable() { return true; }
}
