package various;

/**
 * Maps a value in [min, max] onto a circle radius in [minRadius, maxRadius], on a linear or a
 * logarithmic scale. Values that are not positive (or NaN) give 0, which callers take as "draw
 * nothing".
 */
public class Normalizer {

    private float min;
    private float max;
    private int minRadius;
    private int maxRadius;
    private boolean log;

    public Normalizer(float min, float max, int minRadius, int maxRadius) {
        this(min, max, minRadius, maxRadius, false);
    }

    public Normalizer(float min, float max, int minRadius, int maxRadius,
                      boolean log) {
        this.min = min;
        this.max = max;
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        this.log = log;
    }

    public int normalize(float value) {
        if (!(value > 0))
            return 0;
        // position of the value in [min, max], from 0 to 1; an empty range (min == max, or no
        // valid bounds at all) puts every value at the top
        float fraction = 1;
        if (max > min)
            fraction = Math.max(0, Math.min(1, (value - min) / (max - min)));
        // log scale: 1 + 9*fraction runs from 1 to 10, so its log10 runs from 0 to 1 as well
        if (log)
            fraction = (float)Math.log10(1 + 9 * fraction);
        return Math.round(minRadius + fraction * (maxRadius - minRadius));
    }
}
