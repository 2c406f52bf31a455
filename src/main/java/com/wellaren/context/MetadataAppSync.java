/*
 * Reads the app's ad settings from one JSON object into public fields. Missing booleans become
 * false and missing strings become null, so callers can tell an absent id from a given one.
 */
package com.wellaren.context;

import org.json.JSONObject;

/** Ad settings of the app (the "ads" entry of the data file). */
public class MetadataAppSync {
    public boolean IsValid;
    public boolean IsShowAd;
    public Integer UserAdAllocation;
    public String UserAdType;
    public String UserAdmobIdBanner;
    public String UserFacebookAdId;
    public String VendorAdType;
    public String VendorAdmobIdBanner;
    public String VendorFacebookAdId;
    public String VendorWellaRenAdBannerUri;
    public String VendorWellaRenAdClickUri;

    public MetadataAppSync(JSONObject json) {
        IsValid = json.optBoolean("IsValid");
        IsShowAd = json.optBoolean("IsShowAd");
        // The key is checked first so an absent allocation stays null rather than 0; a present but
        // non-numeric value still gives 0.
        UserAdAllocation = json.has("UserAdAllocation") ? json.optInt("UserAdAllocation") : null;
        UserAdType = json.optString("UserAdType", null);
        UserAdmobIdBanner = json.optString("UserAdmobIdBanner", null);
        UserFacebookAdId = json.optString("UserFacebookAdId", null);
        VendorAdType = json.optString("VendorAdType", null);
        VendorAdmobIdBanner = json.optString("VendorAdmobIdBanner", null);
        VendorFacebookAdId = json.optString("VendorFacebookAdId", null);
        VendorWellaRenAdBannerUri = json.optString("VendorWellaRenAdBannerUri", null);
        VendorWellaRenAdClickUri = json.optString("VendorWellaRenAdClickUri", null);
    }
}
