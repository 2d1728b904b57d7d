/*
 * The WSQ library stand-in's own WSQ encoder: no served package encodes WSQ (JNBIS only decodes).
 * A plain encoder: the 9/7 wavelet split into 60 coded subbands, one bin width for all of them,
 * widened step by step until the coded data fits the bitrate, and one Huffman table for the
 * three blocks.
 */
package wsqstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class WsqEncoder
{
    /** Analysis low-pass taps, centre first, and high-pass taps, centre first. */
    private static final double[] LO = {0.852698679, 0.377402856, -0.110624404, -0.023849465, 0.037828456};
    private static final double[] HI = {0.788485616, -0.418092273, -0.040689418, 0.064538883};
    private static final double BIN_CENTER = 0.44;
    /** Split region r is quarter QUARTER[r] (top-left, top-right, bottom-left, bottom-right) of PARENT[r]. */
    private static final int[] PARENT = {-1, 0, 0, 0, 1, 1, 4, 4, 4, 4, 5, 5, 5, 5, 1, 14, 14, 14, 14, 15};
    private static final int[] QUARTER = {0, 0, 1, 2, 1, 2, 0, 1, 2, 3, 0, 1, 2, 3, 0, 0, 1, 2, 3, 0};
    /** Subbands in order: pairs of region and first quarter, each running to the last quarter. */
    private static final int[] BANDS = {19, 0, 15, 1, 16, 0, 17, 0, 18, 0, 6, 0, 7, 0, 8, 0, 9, 0,
        10, 0, 11, 0, 12, 0, 13, 0, 1, 3, 2, 0, 3, 0};
    /** First subband of each block, and the end. */
    private static final int[] BLOCKS = {0, 19, 52, 60};
    private static final int MAX_CODE_LENGTH = 15;

    private WsqEncoder()
    {
    }

    static byte[] encode(byte[] grey, int width, int height, double bitrate, int ppi, String comment)
    {
        int n = width * height;
        double sum = 0;
        int min = 255, max = 0;
        for (byte b : grey)
        {
            sum += b & 0xFF;
            min = Math.min(min, b & 0xFF);
            max = Math.max(max, b & 0xFF);
        }
        double shift = stored(sum / n);
        double scale = stored(Math.max(max - shift, shift - min) / 128);
        if (scale == 0)
            scale = 1;
        double[] f = new double[n];
        for (int i = 0; i < n; i++)
            f[i] = ((grey[i] & 0xFF) - shift) / scale;

        int[][] regions = new int[20][];
        regions[0] = new int[] {0, 0, width, height};
        for (int r = 0; r < 20; r++)
        {
            if (r > 0)
                regions[r] = quarter(regions[PARENT[r]], PARENT[r], QUARTER[r]);
            split(f, width, regions[r], QUARTER[r] % 2 == 1, QUARTER[r] >= 2);
        }
        int[][] bands = new int[60][];
        for (int b = 0, i = 0; i < BANDS.length; i += 2)
            for (int q = BANDS[i + 1]; q < 4; q++)
                bands[b++] = quarter(regions[BANDS[i]], BANDS[i], q);
        double peak = 0;
        for (double v : f)
            peak = Math.max(peak, Math.abs(v));

        // The narrowest bin width whose coded data fits bitrate * n / 8 bytes.
        double budget = bitrate * n / 8;
        double q = Math.max(0.05, peak / 60000);
        List<List<int[]>> blocks;
        int[] lengths;
        byte[][] data = new byte[3][];
        while (true)
        {
            blocks = symbols(f, width, bands, stored(q), stored(1.2 * q));
            lengths = codeLengths(blocks);
            int[] codes = canonicalCodes(lengths);
            int size = 0;
            for (int b = 0; b < 3; b++)
            {
                data[b] = entropyCode(blocks.get(b), lengths, codes);
                size += data[b].length;
            }
            if (size <= budget || q > 10000)
                break;
            q *= 1.1;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marker(out, 0xFFA0);
        String nistcom = "NIST_COM 9\nPIX_WIDTH " + width + "\nPIX_HEIGHT " + height + "\nPIX_DEPTH 8\nPPI " + ppi
            + "\nLOSSY 1\nCOLORSPACE GRAY\nCOMPRESSION WSQ\nWSQ_BITRATE " + String.format("%.6f", bitrate);
        commentSegment(out, nistcom);
        if (comment != null)
            commentSegment(out, comment);

        marker(out, 0xFFA4);
        word(out, 58);
        out.write(9);
        out.write(7);
        for (double tap : LO)
            tap(out, tap);
        for (double tap : HI)
            tap(out, tap);

        marker(out, 0xFFA5);
        word(out, 389);
        real(out, BIN_CENTER);
        for (int b = 0; b < 64; b++)
        {
            real(out, b < 60 ? q : 0);
            real(out, b < 60 ? 1.2 * q : 0);
        }

        List<Integer> values = new ArrayList<>();
        int[] counts = new int[16];
        for (int len = 1; len <= MAX_CODE_LENGTH; len++)
            for (int s = 0; s < 256; s++)
                if (lengths[s] == len)
                {
                    values.add(s);
                    counts[len - 1]++;
                }
        marker(out, 0xFFA6);
        word(out, 19 + values.size());
        out.write(0);
        for (int c : counts)
            out.write(c);
        for (int s : values)
            out.write(s);

        marker(out, 0xFFA2);
        word(out, 17);
        out.write(0);
        out.write(255);
        word(out, height);
        word(out, width);
        real(out, shift);
        real(out, scale);
        out.write(2);
        word(out, 0);

        for (byte[] block : data)
        {
            marker(out, 0xFFA3);
            word(out, 3);
            out.write(0);
            out.writeBytes(block);
        }
        marker(out, 0xFFA1);
        return out.toByteArray();
    }

    /** Quarter q of split region r, the high band first in a direction where r is inverted. */
    private static int[] quarter(int[] rect, int r, int q)
    {
        int lowX = (rect[2] + 1) / 2, lowY = (rect[3] + 1) / 2;
        int left = QUARTER[r] % 2 == 1 ? rect[2] - lowX : lowX;
        int top = QUARTER[r] >= 2 ? rect[3] - lowY : lowY;
        boolean right = q % 2 == 1, bottom = q >= 2;
        return new int[] {rect[0] + (right ? left : 0), rect[1] + (bottom ? top : 0),
            right ? rect[2] - left : left, bottom ? rect[3] - top : top};
    }

    /** Splits the rows, then the columns, of a region into low and high bands. */
    private static void split(double[] f, int width, int[] rect, boolean invertX, boolean invertY)
    {
        double[] line = new double[Math.max(rect[2], rect[3])];
        for (int y = 0; y < rect[3]; y++)
            splitLine(f, (rect[1] + y) * width + rect[0], 1, rect[2], line, invertX);
        for (int x = 0; x < rect[2]; x++)
            splitLine(f, rect[1] * width + rect[0] + x, width, rect[3], line, invertY);
    }

    private static void splitLine(double[] f, int start, int step, int len, double[] line, boolean invert)
    {
        for (int i = 0; i < len; i++)
            line[i] = f[start + i * step];
        int lows = (len + 1) / 2, highs = len / 2;
        for (int i = 0; i < lows; i++)
        {
            double v = 0;
            for (int k = -4; k <= 4; k++)
                v += LO[Math.abs(k)] * line[mirror(2 * i + k, len)];
            f[start + (invert ? highs + i : i) * step] = v;
        }
        for (int i = 0; i < highs; i++)
        {
            double v = 0;
            for (int k = -3; k <= 3; k++)
                v += HI[Math.abs(k)] * line[mirror(2 * i + 1 + k, len)];
            f[start + (invert ? i : lows + i) * step] = v;
        }
    }

    private static int mirror(int i, int len)
    {
        while (i < 0 || i >= len)
            i = i < 0 ? -i : 2 * (len - 1) - i;
        return i;
    }

    /** Quantizes the subbands and turns each block into symbols, each {symbol, extra bits, their count}. */
    private static List<List<int[]>> symbols(double[] f, int width, int[][] bands, double q, double z)
    {
        List<List<int[]>> blocks = new ArrayList<>();
        for (int b = 0; b < 3; b++)
        {
            List<int[]> symbols = new ArrayList<>();
            int run = 0;
            for (int band = BLOCKS[b]; band < BLOCKS[b + 1]; band++)
            {
                int[] rect = bands[band];
                for (int y = rect[1]; y < rect[1] + rect[3]; y++)
                    for (int x = rect[0]; x < rect[0] + rect[2]; x++)
                    {
                        double c = f[y * width + x];
                        if (Math.abs(c) <= z / 2)
                        {
                            run++;
                            continue;
                        }
                        run = flushRun(symbols, run);
                        int v = Math.min(65535, (int) Math.floor((Math.abs(c) - z / 2) / q) + 1);
                        if (v <= (c > 0 ? 74 : 73))
                            symbols.add(new int[] {180 + (c > 0 ? v : -v), 0, 0});
                        else
                            symbols.add(new int[] {(v < 256 ? 101 : 103) + (c > 0 ? 0 : 1), v, v < 256 ? 8 : 16});
                    }
            }
            flushRun(symbols, run);
            blocks.add(symbols);
        }
        return blocks;
    }

    private static int flushRun(List<int[]> symbols, int run)
    {
        while (run > 0)
        {
            int part = Math.min(run, 65535);
            symbols.add(part <= 100 ? new int[] {part, 0, 0} : new int[] {part < 256 ? 105 : 106, part, part < 256 ? 8 : 16});
            run -= part;
        }
        return 0;
    }

    /**
     * Huffman code lengths of the 256 symbols, no longer than MAX_CODE_LENGTH. A spare symbol 256
     * takes the longest code, which is all 1-bits, so that no real symbol has it.
     */
    private static int[] codeLengths(List<List<int[]>> blocks)
    {
        long[] weight = new long[514];
        for (List<int[]> block : blocks)
            for (int[] s : block)
                weight[s[0]]++;
        while (true)
        {
            int[] parent = new int[514];
            boolean[] open = new boolean[514];
            long[] w = weight.clone();
            for (int s = 0; s < 257; s++)
                open[s] = w[s] > 0 || s == 256;
            int nodes = 257;
            while (true)
            {
                int a = -1, b = -1;
                for (int i = 0; i < nodes; i++)
                    if (open[i] && (a < 0 || w[i] < w[a]))
                    {
                        b = a;
                        a = i;
                    }
                    else if (open[i] && (b < 0 || w[i] < w[b]))
                        b = i;
                if (b < 0)
                    break;
                open[a] = open[b] = false;
                parent[a] = parent[b] = nodes;
                w[nodes] = w[a] + w[b];
                open[nodes++] = true;
            }
            int[] lengths = new int[257];
            int longest = 0;
            for (int s = 0; s < 257; s++)
                if (weight[s] > 0 || s == 256)
                {
                    for (int i = s; i != nodes - 1; i = parent[i])
                        lengths[s]++;
                    longest = Math.max(longest, lengths[s]);
                }
            if (longest <= MAX_CODE_LENGTH)
            {
                for (int s = 0; s < 256; s++)
                    if (lengths[s] == longest && lengths[256] < longest)
                    {
                        lengths[s] = lengths[256];
                        lengths[256] = longest;
                    }
                return lengths;
            }
            for (int s = 0; s < 256; s++)
                weight[s] = (weight[s] + 1) / 2;
        }
    }

    /** Canonical codes in order of length, then of symbol. */
    private static int[] canonicalCodes(int[] lengths)
    {
        int[] codes = new int[257];
        int code = 0;
        for (int len = 1; len <= MAX_CODE_LENGTH; len++, code <<= 1)
            for (int s = 0; s < 257; s++)
                if (lengths[s] == len)
                    codes[s] = code++;
        return codes;
    }

    /** Bits go most significant first, a 0x00 follows each 0xFF byte, and the end is padded with 1-bits. */
    private static byte[] entropyCode(List<int[]> symbols, int[] lengths, int[] codes)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] acc = new int[2];
        for (int[] s : symbols)
        {
            bits(out, acc, codes[s[0]], lengths[s[0]]);
            bits(out, acc, s[1], s[2]);
        }
        while (acc[1] != 0)
            bits(out, acc, 1, 1);
        return out.toByteArray();
    }

    private static void bits(ByteArrayOutputStream out, int[] acc, int value, int count)
    {
        for (int i = count - 1; i >= 0; i--)
        {
            acc[0] = acc[0] << 1 | (value >> i & 1);
            if (++acc[1] == 8)
            {
                out.write(acc[0]);
                if (acc[0] == 0xFF)
                    out.write(0);
                acc[0] = acc[1] = 0;
            }
        }
    }

    /** The decimal scale that keeps most digits of v in 16 bits. */
    private static int scaleOf(double v)
    {
        int s = 0;
        while (s < 9 && Math.round(v * Math.pow(10, s + 1)) <= 65535)
            s++;
        return s;
    }

    /** v as the decoder reads it back from a scale byte and a 16-bit value. */
    private static double stored(double v)
    {
        double p = Math.pow(10, scaleOf(v));
        return Math.round(v * p) / p;
    }

    private static void real(ByteArrayOutputStream out, double v)
    {
        int s = scaleOf(v);
        out.write(s);
        word(out, (int) Math.round(v * Math.pow(10, s)));
    }

    private static void tap(ByteArrayOutputStream out, double v)
    {
        out.write(v < 0 ? 1 : 0);
        out.write(9);
        long value = Math.round(Math.abs(v) * 1e9);
        word(out, (int) (value >> 16));
        word(out, (int) value);
    }

    private static void commentSegment(ByteArrayOutputStream out, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        marker(out, 0xFFA8);
        word(out, bytes.length + 2);
        out.writeBytes(bytes);
    }

    private static void marker(ByteArrayOutputStream out, int marker)
    {
        word(out, marker);
    }

    private static void word(ByteArrayOutputStream out, int v)
    {
        out.write(v >> 8 & 0xFF);
        out.write(v & 0xFF);
    }
}
