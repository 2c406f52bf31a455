package admodel;

/** One entry of the banner fallback chain: an ad provider type, and whether it uses the user's or the vendor's unit. */
public class AdConfig {
    public boolean enabled;
    /**
     * Boxed Boolean, so it can also be null, meaning neither choice was set.
     */
    public Boolean user;
    public String type;
}
