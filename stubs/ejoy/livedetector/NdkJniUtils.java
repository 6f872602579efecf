// Stand-in for the native frame checks: brightness/contrast and difference of NV21 luma planes,
// computed in Java on every second pixel of every second row.
package ejoy.livedetector;

public class NdkJniUtils {

    /**
     * Score of the luma plane: its mean (0..255), or 0 when its standard deviation is below
     * threshold / 4. So a dark (mean <= 40) or flat frame scores <= 40 when threshold is 40.
     */
    public static int feature(byte[] nv21, int width, int height, int threshold) {
        long sum = 0, squares = 0;
        int n = 0;
        for (int y = 0; y < height; y += 2) {
            for (int x = 0; x < width; x += 2) {
                int v = nv21[y * width + x] & 0xFF;
                sum += v;
                squares += v * v;
                n++;
            }
        }
        double mean = (double) sum / n;
        double deviation = Math.sqrt(Math.max(0, (double) squares / n - mean * mean));
        return deviation < threshold / 4.0 ? 0 : (int) mean;
    }

    /**
     * Mean absolute difference (0..255) of the two luma planes; b is sampled at the same relative
     * positions as a when the sizes differ.
     */
    public static int similaritComparison(byte[] a, int aw, int ah, byte[] b, int bw, int bh) {
        long sum = 0;
        int n = 0;
        for (int y = 0; y < ah; y += 2) {
            int by = y * bh / ah;
            for (int x = 0; x < aw; x += 2) {
                int bx = x * bw / aw;
                sum += Math.abs((a[y * aw + x] & 0xFF) - (b[by * bw + bx] & 0xFF));
                n++;
            }
        }
        return (int) (sum / n);
    }
}
