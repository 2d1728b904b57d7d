/*
 * Declares Java entry points into a native library for WSQ and bitmap image conversion, along with
 * getters and setters for encoder settings. Every method is a static native, so the library must
 * be loaded by constructing an instance before any call, or the call throws UnsatisfiedLinkError.
 */
package alrivio;

public class WSQ_library 
{
    public WSQ_library()
    {
        // The JVM maps this name to a platform file, for example a .dll on Windows, and searches
        // java.library.path for it; a missing file throws UnsatisfiedLinkError.
        System.loadLibrary("WSQ_library_jniexport32");
    }

    public native static int    RegisterWSQ();
    
    public native static void   ShowFileConverter();
    
    public native static int[]  CreateBMPFromFile(int[] pD, String fileName);
    
    public native static int    SaveBMPToFile(int[] pD, int cx, int cy, String fileName, int compression);
    
    public native static int[]  CreateBMPFromWSQByteArray(int[] pD, byte[] wsq);
    
    public native static int    SaveWSQByteArrayToImageFile(byte[] wsq, String fileName, int compression);
    
    public native static void   WriteWSQ_bitrate(double val);
    
    public native static double ReadWSQ_bitrate();
    
    public native static void   WriteWSQ_ppi(int val);
    
    public native static int    ReadWSQ_ppi();
    
    public native static void   WriteWSQ_comment(String val);
    
    public native static String ReadWSQ_comment();
    
    public native static void   WriteTIFFcompression(int val);
    
    public native static void   WriteTIFFpredictor(int val);
    
    public native static void   SetShowFilePropertiesDialog(int val);
    
    public native static byte[] WSQ_decode_stream(byte[] wsq_data, int[] width_height);
    
    public native static byte[] WSQ_encode_stream(byte[] bitmap, int width, int height, double bitrate, int ppi, String comment);
    
    public native static int[] ConvertHBITMAPtoGrayScale256(int[] pD, int[] palette, int cx, int cy);
    
    public native static int SaveHBITMAPtoFileAsGrayScale256BMP(int[] pD, int cx, int cy, String fileName);  
}
