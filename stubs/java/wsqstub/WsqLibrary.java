/*
 * Stand-in for the native WSQ library (WSQ_library_jniexport32), which can't be had here.
 * The JNI shim stubs/WSQ_library_jniexport32.c hands each native of alrivio.WSQ_library that the
 * dialog calls to the static method of the same name here. WSQ decoding is handed to JNBIS, the
 * other formats to ImageIO and its plug-ins; SGI writing and WSQ encoding are own code.
 * Registration always refuses.
 */
package wsqstub;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jnbis.api.Jnbis;
import org.jnbis.api.model.Bitmap;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

public final class WsqLibrary
{
    /** ImageIO format names by SaveBMPToFile's compression code; null where no writer serves it. */
    private static final String[] FORMATS = {null, "wsq", "bmp", "tif", "png", "jpg", "tga", "sgi",
        "jpeg2000", "jpeg2000", "pbm", "pgm", "ppm", "gif", "pnm", null, null, "pcx"};

    /** The comment of the WSQ file last read by CreateBMPFromFile. */
    private static String lastComment;

    private WsqLibrary()
    {
    }

    public static int RegisterWSQ()
    {
        System.out.println("WSQ library stand-in: registration refused, no key is accepted.");
        return 0;
    }

    public static int[] CreateBMPFromFile(int[] pD, String fileName)
    {
        lastComment = null;
        try
        {
            byte[] bytes = Files.readAllBytes(new File(fileName).toPath());
            if (isWsq(bytes))
            {
                int[] pixels = CreateBMPFromWSQByteArray(pD, bytes);
                lastComment = comment(bytes, false);
                return pixels;
            }
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null)
                return null;
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            for (int i = 0; i < pixels.length; i++)
                pixels[i] &= 0x00FFFFFF;
            pD[0] = width;
            pD[1] = height;
            return pixels;
        }
        catch (IOException | RuntimeException e)
        {
            System.out.println("WSQ library stand-in: cannot read " + fileName + ": " + e);
            return null;
        }
    }

    public static String ReadWSQ_comment()
    {
        return lastComment;
    }

    public static int SaveBMPToFile(int[] pD, int cx, int cy, String fileName, int compression)
    {
        if (compression < 1 || compression >= FORMATS.length || FORMATS[compression] == null)
            return 0;
        File file = new File(fileName);
        try
        {
            if (compression == 1)
            {
                byte[] grey = new byte[cx * cy];
                for (int i = 0; i < grey.length; i++)
                    grey[i] = (byte) Math.round(0.299 * (pD[i] >> 16 & 0xFF) + 0.587 * (pD[i] >> 8 & 0xFF) + 0.114 * (pD[i] & 0xFF));
                Files.write(file.toPath(), WsqEncoder.encode(grey, cx, cy, 0.75, 500, null));
                return 1;
            }
            if (compression == 7)
            {
                writeSgi(pD, cx, cy, file);
                return 1;
            }
            int type = compression == 10 ? BufferedImage.TYPE_BYTE_BINARY
                : compression == 11 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
            BufferedImage image = new BufferedImage(cx, cy, type);
            image.setRGB(0, 0, cx, cy, pD, 0, cx);
            if (compression != 9)
                return ImageIO.write(image, FORMATS[compression], file) ? 1 : 0;
            // A bare JPEG 2000 code stream, without the JP2 boxes.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg2000").next();
            J2KImageWriteParam param = (J2KImageWriteParam) writer.getDefaultWriteParam();
            param.setWriteCodeStreamOnly(true);
            file.delete();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(file))
            {
                writer.setOutput(out);
                writer.write(null, new IIOImage(image, null, null), param);
            }
            finally
            {
                writer.dispose();
            }
            return 1;
        }
        catch (IOException | RuntimeException e)
        {
            System.out.println("WSQ library stand-in: cannot write " + fileName + ": " + e);
            return 0;
        }
    }

    public static byte[] WSQ_decode_stream(byte[] wsq_data, int[] width_height)
    {
        Bitmap bitmap = Jnbis.wsq().decode(wsq_data).asBitmap();
        width_height[0] = bitmap.getWidth();
        width_height[1] = bitmap.getHeight();
        if (width_height.length > 2)
        {
            // JNBIS reports no ppi; it stands in the NISTCOM block.
            String nistcom = comment(wsq_data, true);
            width_height[2] = -1;
            for (String line : nistcom == null ? new String[0] : nistcom.split("\n"))
                if (line.startsWith("PPI "))
                    width_height[2] = Integer.parseInt(line.substring(4).trim());
        }
        return bitmap.getPixels();
    }

    public static int[] CreateBMPFromWSQByteArray(int[] pD, byte[] wsq)
    {
        int[] size = new int[2];
        byte[] grey = WSQ_decode_stream(wsq, size);
        int[] pixels = new int[grey.length];
        for (int i = 0; i < grey.length; i++)
            pixels[i] = (grey[i] & 0xFF) * 0x010101;
        pD[0] = size[0];
        pD[1] = size[1];
        return pixels;
    }

    public static byte[] WSQ_encode_stream(byte[] bitmap, int width, int height, double bitrate, int ppi, String comment)
    {
        return WsqEncoder.encode(bitmap, width, height, bitrate, ppi, comment);
    }

    private static boolean isWsq(byte[] bytes)
    {
        return bytes.length > 1 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xA0;
    }

    /**
     * Walks the segments before the frame header for COM segments and returns the first NISTCOM
     * block (nistcom true) or the first other comment (nistcom false), or null.
     */
    private static String comment(byte[] wsq, boolean nistcom)
    {
        int p = 2;
        while (p + 4 <= wsq.length)
        {
            int marker = (wsq[p] & 0xFF) << 8 | (wsq[p + 1] & 0xFF);
            int length = (wsq[p + 2] & 0xFF) << 8 | (wsq[p + 3] & 0xFF);
            if (marker < 0xFFA4 || marker > 0xFFA8 || p + 2 + length > wsq.length)
                break;
            if (marker == 0xFFA8)
            {
                String text = new String(wsq, p + 4, length - 2, StandardCharsets.ISO_8859_1).replaceAll("\0+$", "");
                if (text.startsWith("NIST_COM") == nistcom)
                    return text;
            }
            p += 2 + length;
        }
        return null;
    }

    /** Plain uncompressed SGI: a 512-byte header, then the red, green and blue planes, bottom row first. */
    private static void writeSgi(int[] pD, int cx, int cy, File file) throws IOException
    {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
        {
            out.writeShort(474);
            out.writeByte(0);
            out.writeByte(1);
            out.writeShort(3);
            out.writeShort(cx);
            out.writeShort(cy);
            out.writeShort(3);
            out.writeInt(0);
            out.writeInt(255);
            out.write(new byte[84]);
            out.writeInt(0);
            out.write(new byte[404]);
            for (int shift = 16; shift >= 0; shift -= 8)
                for (int y = cy - 1; y >= 0; y--)
                    for (int x = 0; x < cx; x++)
                        out.writeByte(pD[y * cx + x] >> shift);
        }
    }
}
