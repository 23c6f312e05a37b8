package mapping;

/**
 * An image of the map for zooms above {@link #zoom} (1 is the map fitted to the screen).
 */
public class ZoomLevel {

    /**
     * Relative to the fitted map: 2 is twice the fitted size.
     */
    public final float zoom;
    public final String imageUrl;

    public ZoomLevel(float zoom, String imageUrl) {
        this.zoom = zoom;
        this.imageUrl = imageUrl;
    }
}
