// Stand-in for the ImageFilter library: each filter computes its effect on the pixels and returns a new bitmap.
package net.alhazmy13.imagefilter;

import android.graphics.Bitmap;

public final class ImageFilter {
    public enum Filter {
        GRAY, RELIEF, AVERAGE_BLUR, OIL, NEON, PIXELATE, TV, INVERT, BLOCK, OLD, SHARPEN, LIGHT, LOMO, HDR,
        GAUSSIAN_BLUR, SOFT_GLOW, SKETCH, MOTION_BLUR, GOTHAM
    }

    private ImageFilter() {
    }

    /**
     * Returns a new ARGB_8888 bitmap of src's size with the filter applied; alpha is kept.
     * Options: AVERAGE_BLUR (box size in pixels), PIXELATE (block size in pixels),
     * LIGHT (centre x, centre y, radius, all in pixels).
     */
    public static Bitmap applyFilter(Bitmap src, Filter filter, Object... options) {
        int w = src.getWidth(), h = src.getHeight();
        int[] p = new int[w * h];
        src.getPixels(p, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        switch (filter) {
            case GRAY:
                for (int i = 0; i < p.length; i++) {
                    int l = lum(p[i]);
                    out[i] = argb(p[i], l, l, l);
                }
                break;
            case RELIEF: // each channel minus its upper-left neighbour, around mid grey
                out = convolve(p, w, h, new int[]{-1, 0, 0, 0, 1, 0, 0, 0, 0}, 1, 128);
                break;
            case AVERAGE_BLUR:
                out = boxBlur(p, w, h, opt(options, 0) / 2);
                break;
            case OIL:
                out = oil(p, w, h, 2, 20);
                break;
            case NEON: // Laplacian edges: bright coloured edges, dark flat areas
                out = convolve(p, w, h, new int[]{-1, -1, -1, -1, 8, -1, -1, -1, -1}, 1, 0);
                break;
            case PIXELATE:
                out = pixelate(p, w, h, opt(options, 0));
                break;
            case TV: // every other row darkened, plus a little fixed grain
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = p[y * w + x];
                        float f = y % 2 == 1 ? 0.5f : 1f;
                        int n = (((x * 73856093) ^ (y * 19349663)) & 31) - 16;
                        out[y * w + x] = argb(c, (int) (red(c) * f) + n, (int) (green(c) * f) + n, (int) (blue(c) * f) + n);
                    }
                }
                break;
            case INVERT:
                for (int i = 0; i < p.length; i++) {
                    out[i] = argb(p[i], 255 - red(p[i]), 255 - green(p[i]), 255 - blue(p[i]));
                }
                break;
            case BLOCK: // black and white at a mid threshold
                for (int i = 0; i < p.length; i++) {
                    int v = lum(p[i]) >= 128 ? 255 : 0;
                    out[i] = argb(p[i], v, v, v);
                }
                break;
            case OLD: // sepia
                for (int i = 0; i < p.length; i++) {
                    int r = red(p[i]), g = green(p[i]), b = blue(p[i]);
                    out[i] = argb(p[i], (int) (0.393 * r + 0.769 * g + 0.189 * b),
                            (int) (0.349 * r + 0.686 * g + 0.168 * b), (int) (0.272 * r + 0.534 * g + 0.131 * b));
                }
                break;
            case SHARPEN:
                out = convolve(p, w, h, new int[]{0, -1, 0, -1, 5, -1, 0, -1, 0}, 1, 0);
                break;
            case LIGHT: { // brighter near the centre, fading out at the radius
                int cx = opt(options, 0), cy = opt(options, 1), radius = opt(options, 2);
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = p[y * w + x];
                        double d = Math.hypot(x - cx, y - cy);
                        int add = d < radius ? (int) (150 * (1 - d / radius)) : 0;
                        out[y * w + x] = argb(c, red(c) + add, green(c) + add, blue(c) + add);
                    }
                }
                break;
            }
            case LOMO: { // stronger contrast, darkened toward the corners
                double cx = (w - 1) / 2.0, cy = (h - 1) / 2.0, max = Math.hypot(cx, cy) + 1e-9;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = p[y * w + x];
                        double d = Math.hypot(x - cx, y - cy) / max;
                        double f = 1 - 0.7 * d * d;
                        out[y * w + x] = argb(c, (int) (contrast(red(c), 1.3) * f),
                                (int) (contrast(green(c), 1.3) * f), (int) (contrast(blue(c), 1.3) * f));
                    }
                }
                break;
            }
            case HDR: { // local contrast: each pixel pushed away from its neighbourhood average
                int[] blur = boxBlur(p, w, h, 8);
                for (int i = 0; i < p.length; i++) {
                    int c = p[i], b = blur[i];
                    out[i] = argb(c, red(c) + 2 * (red(c) - red(b)), green(c) + 2 * (green(c) - green(b)),
                            blue(c) + 2 * (blue(c) - blue(b)));
                }
                break;
            }
            case GAUSSIAN_BLUR: { // the 3x3 binomial kernel twice, i.e. a 5x5 Gaussian
                int[] k = {1, 2, 1, 2, 4, 2, 1, 2, 1};
                out = convolve(convolve(p, w, h, k, 16, 0), w, h, k, 16, 0);
                break;
            }
            case SOFT_GLOW: { // screen blend of the image with its blur
                int[] blur = boxBlur(p, w, h, 6);
                for (int i = 0; i < p.length; i++) {
                    int c = p[i], b = blur[i];
                    out[i] = argb(c, screen(red(c), red(b)), screen(green(c), green(b)), screen(blue(c), blue(b)));
                }
                break;
            }
            case SKETCH: { // colour dodge of the grey image with its blurred negative: dark lines on white
                int[] neg = new int[p.length];
                for (int i = 0; i < p.length; i++) {
                    int v = 255 - lum(p[i]);
                    neg[i] = argb(0xff000000, v, v, v);
                }
                int[] blur = boxBlur(neg, w, h, 3);
                for (int i = 0; i < p.length; i++) {
                    int g = lum(p[i]), b = red(blur[i]);
                    int v = b >= 255 ? 255 : g * 255 / (255 - b);
                    out[i] = argb(p[i], v, v, v);
                }
                break;
            }
            case MOTION_BLUR: // average over 9 pixels along each row
                out = blurPass(p, w, h, 4, true);
                break;
            case GOTHAM: // half desaturated, more contrast, shifted toward blue
                for (int i = 0; i < p.length; i++) {
                    int c = p[i], l = lum(c);
                    out[i] = argb(c, (int) contrast((red(c) + l) / 2, 1.3) - 10,
                            (int) contrast((green(c) + l) / 2, 1.3), (int) contrast((blue(c) + l) / 2, 1.3) + 25);
                }
                break;
        }
        Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        dst.setPixels(out, 0, w, 0, 0, w, h);
        return dst;
    }

    private static int opt(Object[] options, int i) {
        return ((Number) options[i]).intValue();
    }

    private static int red(int c) {
        return (c >> 16) & 0xff;
    }

    private static int green(int c) {
        return (c >> 8) & 0xff;
    }

    private static int blue(int c) {
        return c & 0xff;
    }

    private static int lum(int c) {
        return (299 * red(c) + 587 * green(c) + 114 * blue(c)) / 1000;
    }

    private static double contrast(int v, double k) {
        return (v - 128) * k + 128;
    }

    private static int screen(int a, int b) {
        return 255 - (255 - a) * (255 - b) / 255;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** A pixel with the alpha of {@code alphaOf} and the given channels, clamped to 0..255. */
    private static int argb(int alphaOf, int r, int g, int b) {
        return (alphaOf & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /** 3x3 convolution, edges repeated: sum(k * neighbours) / div + offset, per channel. */
    private static int[] convolve(int[] p, int w, int h, int[] k, int div, int offset) {
        int[] out = new int[p.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = 0, g = 0, b = 0;
                for (int j = -1; j <= 1; j++) {
                    for (int i = -1; i <= 1; i++) {
                        int c = p[Math.min(h - 1, Math.max(0, y + j)) * w + Math.min(w - 1, Math.max(0, x + i))];
                        int kv = k[(j + 1) * 3 + i + 1];
                        r += kv * red(c);
                        g += kv * green(c);
                        b += kv * blue(c);
                    }
                }
                out[y * w + x] = argb(p[y * w + x], r / div + offset, g / div + offset, b / div + offset);
            }
        }
        return out;
    }

    /** Box blur of the given radius: a horizontal then a vertical running-sum pass. */
    private static int[] boxBlur(int[] p, int w, int h, int radius) {
        return blurPass(blurPass(p, w, h, radius, true), w, h, radius, false);
    }

    /** Average over [i - radius, i + radius] along each row (or column), cut at the edges; O(1) per pixel. */
    private static int[] blurPass(int[] p, int w, int h, int radius, boolean rows) {
        int[] out = new int[p.length];
        int lines = rows ? h : w, n = rows ? w : h, step = rows ? 1 : w;
        int[] sr = new int[n + 1], sg = new int[n + 1], sb = new int[n + 1];
        for (int line = 0; line < lines; line++) {
            int start = rows ? line * w : line;
            for (int i = 0; i < n; i++) {
                int c = p[start + i * step];
                sr[i + 1] = sr[i] + red(c);
                sg[i + 1] = sg[i] + green(c);
                sb[i + 1] = sb[i] + blue(c);
            }
            for (int i = 0; i < n; i++) {
                int lo = Math.max(0, i - radius), hi = Math.min(n, i + radius + 1), cnt = hi - lo;
                out[start + i * step] = argb(p[start + i * step],
                        (sr[hi] - sr[lo]) / cnt, (sg[hi] - sg[lo]) / cnt, (sb[hi] - sb[lo]) / cnt);
            }
        }
        return out;
    }

    /** Each pixel becomes the average colour of the most common intensity level in its neighbourhood. */
    private static int[] oil(int[] p, int w, int h, int radius, int levels) {
        int[] out = new int[p.length];
        int[] count = new int[levels], sr = new int[levels], sg = new int[levels], sb = new int[levels];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                java.util.Arrays.fill(count, 0);
                java.util.Arrays.fill(sr, 0);
                java.util.Arrays.fill(sg, 0);
                java.util.Arrays.fill(sb, 0);
                for (int yy = Math.max(0, y - radius); yy <= Math.min(h - 1, y + radius); yy++) {
                    for (int xx = Math.max(0, x - radius); xx <= Math.min(w - 1, x + radius); xx++) {
                        int c = p[yy * w + xx], l = lum(c) * levels / 256;
                        count[l]++;
                        sr[l] += red(c);
                        sg[l] += green(c);
                        sb[l] += blue(c);
                    }
                }
                int best = 0;
                for (int l = 1; l < levels; l++) {
                    if (count[l] > count[best]) best = l;
                }
                int n = count[best];
                out[y * w + x] = argb(p[y * w + x], sr[best] / n, sg[best] / n, sb[best] / n);
            }
        }
        return out;
    }

    /** Each size x size block set to its average colour. */
    private static int[] pixelate(int[] p, int w, int h, int size) {
        int[] out = new int[p.length];
        for (int by = 0; by < h; by += size) {
            for (int bx = 0; bx < w; bx += size) {
                int ey = Math.min(h, by + size), ex = Math.min(w, bx + size);
                long r = 0, g = 0, b = 0;
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        int c = p[y * w + x];
                        r += red(c);
                        g += green(c);
                        b += blue(c);
                    }
                }
                int n = (ey - by) * (ex - bx);
                for (int y = by; y < ey; y++) {
                    for (int x = bx; x < ex; x++) {
                        out[y * w + x] = argb(p[y * w + x], (int) (r / n), (int) (g / n), (int) (b / n));
                    }
                }
            }
        }
        return out;
    }
}
