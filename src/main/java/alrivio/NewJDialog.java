/*
 * A modal Swing dialog that loads images through WSQ_library, shows them in a scrollable label,
 * saves them in a chosen format, and runs a WSQ decode and re-encode round trip through byte
 * arrays. Open and WSQ -> Stream both turn a packed int pixel array from the library into a
 * BufferedImage, using the shared colour model and band masks, and then centre the viewport on it.
 * Save writes the pixels of m_image with a numeric type picked from the chosen filter. WSQ ->
 * Stream leaves the decoded bytes, width, height and ppi in fields, and Stream -> WSQ is enabled
 * only after that step, because it flips those bytes and encodes them into a new file.
 */
package alrivio;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Keeps one set of image state per dialog in instance fields, but the colour model, data buffer,
 * filters, library object and current image are static, so every instance shares and overwrites
 * them.
 */
public class NewJDialog extends javax.swing.JDialog
{
    /**
     * Set by the WSQ -> Stream handler and read by Stream -> WSQ as the size of
     * output_data_stream; Open uses local variables of the same names and leaves these fields
     * untouched.
     */
    private int width;
    private int height;
    /**
     * Filled only from imageProperties[2] after a WSQ decode, then passed to the encoder; it stays
     * 0 until the first WSQ -> Stream load.
     */
    private int ppi;
    /**
     * Read back from the library after Open and overwritten with a fixed text just before each
     * encode.
     */
    String comment_text;
    /**
     * Three slots the decoder fills: the handler reads width from [0], height from [1] and ppi
     * from [2].
     */
    private int[] imageProperties = new int[3];
    /**
     * Fixed at 0.75 in Stream -> WSQ before it is handed to the encoder.
     */
    double bitrate;
    /**
     * Raw bytes of the WSQ file as read from disk; used both for decoding and for building the
     * on-screen image.
     */
    private byte[] input_data_stream;
    /**
     * Decoded pixels, one byte per pixel in row-major order, as the flip loop indexes them with
     * width*y + x.
     */
    private byte[] output_data_stream;
    /**
     * Same byte count as the decoded image (width*height), holding the pixels rotated by 180
     * degrees before encoding.
     */
    private byte[] flipped_data_stream;
    /**
     * WSQ bytes returned by the encoder, written unchanged to disk.
     */
    private byte[] encoded_data_stream;
    
    /**
     * 32-bit direct colour model with red in bits 23 to 16, green in 15 to 8 and blue in 7 to 0,
     * and no alpha mask; it is rebuilt by each constructor and shared by every image this class
     * builds.
     */
    private static DirectColorModel colorModel = null;
    /**
     * Holds the buffer wrapping the last pixel array loaded by Open or WSQ -> Stream.
     */
    private static DataBuffer dataBuffer = null;
    /**
     * Must list the same three masks as colorModel, because the packed raster and the colour model
     * have to agree on where each band lives in an int.
     */
    int[] bandMasks;
    /**
     * Two output slots written by the library loaders: [0] is read as width and [1] as height;
     * they are reset to 0 before each call.
     */
    int[] dimension;
    /**
     * Packed RGB pixels, one int per pixel in row-major order; the raster treats it as
     * width*height entries with a scanline stride of width.
     */
    int[] data;
    
    // Create an image filters
    private static FileNameExtensionFilter All_Images_Filter = null;

    /**
     * Every filter is static and is recreated each time initComponents runs; Save and Stream ->
     * WSQ read the first extension of the selected filter.
     */
    private static FileNameExtensionFilter WSQ_Filter = null;
    private static FileNameExtensionFilter BMP_Filter = null;
    private static FileNameExtensionFilter TIFF_Filter = null;
    private static FileNameExtensionFilter TIF_Filter = null;

    private static FileNameExtensionFilter JPG_Filter = null;
    private static FileNameExtensionFilter JP2_Filter = null;
    private static FileNameExtensionFilter JPC_Filter = null;
    private static FileNameExtensionFilter JPE_Filter = null;
    private static FileNameExtensionFilter JPEG_Filter = null;

    private static FileNameExtensionFilter PNG_Filter = null;
    private static FileNameExtensionFilter GIF_Filter = null;
    private static FileNameExtensionFilter PSP_Filter = null;
    private static FileNameExtensionFilter JFIF_Filter = null;
    private static FileNameExtensionFilter RLE_Filter = null;
    private static FileNameExtensionFilter DIB_Filter = null;
    private static FileNameExtensionFilter WIN_Filter = null;
    private static FileNameExtensionFilter VST_Filter = null;
    private static FileNameExtensionFilter VDA_Filter = null;
    private static FileNameExtensionFilter TGA_Filter = null;
    private static FileNameExtensionFilter ICB_Filter = null;
    private static FileNameExtensionFilter FAX_Filter = null;
    private static FileNameExtensionFilter EPS_Filter = null;
    private static FileNameExtensionFilter PCX_Filter = null;
    private static FileNameExtensionFilter PCC_Filter = null;
    private static FileNameExtensionFilter SCR_Filter = null;
    private static FileNameExtensionFilter RPF_Filter = null;

    private static FileNameExtensionFilter RLA_Filter = null;
    private static FileNameExtensionFilter SGI_Filter = null;
    private static FileNameExtensionFilter RGBA_Filter = null;
    private static FileNameExtensionFilter RGB_Filter = null;
    private static FileNameExtensionFilter BW_Filter = null;

    private static FileNameExtensionFilter PSD_Filter = null;
    private static FileNameExtensionFilter PDD_Filter = null;
    private static FileNameExtensionFilter PPM_Filter = null;
    private static FileNameExtensionFilter PGM_Filter = null;
    private static FileNameExtensionFilter PBM_Filter = null;
    private static FileNameExtensionFilter CEL_Filter = null;
    private static FileNameExtensionFilter PIC_Filter = null;
    private static FileNameExtensionFilter PCD_Filter = null;
    private static FileNameExtensionFilter CUT_Filter = null;
    private static FileNameExtensionFilter IFF_Filter = null;
    private static FileNameExtensionFilter ICO_Filter = null;
    private static FileNameExtensionFilter WMF_Filter = null;
    private static FileNameExtensionFilter EMF_Filter = null;

    /**
     * Builds the widgets first, because the viewport and scroll bars read at the end only exist
     * after initComponents has created and packed the scroll pane.
     */
    public NewJDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        comment_text = null;
        
        // Both image-loading handlers need this model before they can wrap a pixel array, so it is
        // created here rather than on first use.
        colorModel = new DirectColorModel(32, 0x00FF0000, 0x0000FF00, 0x000000FF);
        bandMasks = new int[3];
        bandMasks[0] = 0x00FF0000;
        bandMasks[1] = 0x0000FF00;
        bandMasks[2] = 0x000000FF;
        dimension = new int[2];
        
        m_wsq_library = new WSQ_library();
        
        // The view rectangle is taken once, after pack, and the shown code never refreshes it, so
        // centring always uses the viewport size from construction time.
        rectangle_bounds = imageScrollPane.getViewport().getViewRect();
        horizontal_scroll_bar = imageScrollPane.getHorizontalScrollBar();
        vertical_scroll_bar = imageScrollPane.getVerticalScrollBar();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

    // Create an image filters
        All_Images_Filter = new FileNameExtensionFilter("All Images", "wsq", "bmp", "tiff", "tif", "jpg", "jp2", "jpc", "jpe", "jpeg", "png", "gif", "iff", "ico", "wmf", "emf", "jfif", "rle", "dib", "win", "vst", "vda", "tga", "icb", "fax", "eps", "pcx", "pcc", "scr", "rpf", "rla", "sgi", "rgba", "rgb", "bw", "psd", "pdd", "ppm", "pgm", "pbm", "cel", "pic", "pcd", "cut", "psp");
        
        // Each single-type filter has exactly one extension, so getExtensions()[0] in Save gives
        // that extension directly; the combined "All Images" filter above lists forty-four
        // extensions.
        WSQ_Filter = new FileNameExtensionFilter("FBI Wavelet Scalar Quantization (*.wsq)", "wsq");
        BMP_Filter = new FileNameExtensionFilter("Windows bitmaps (*.bmp)", "bmp");
        TIFF_Filter = new FileNameExtensionFilter("Macintosh TIFF images (*.tiff)", "tiff");
        TIF_Filter = new FileNameExtensionFilter("PC TIFF images (*.tif)", "tif");
        JPG_Filter = new FileNameExtensionFilter("JPG images (*.jpg)", "jpg");
        JP2_Filter = new FileNameExtensionFilter("JPEG-2000 Part-1 (*.jp2)", "jp2");
        JPC_Filter = new FileNameExtensionFilter("JPEG-2000 Code Stream (*.jpc)", "jpc");
        JPE_Filter = new FileNameExtensionFilter("JPE images (*.jpe)", "jpe");
        JPEG_Filter = new FileNameExtensionFilter("JPEG images (*.jpeg)", "jpeg");
        PNG_Filter = new FileNameExtensionFilter("Portable network graphic images (*.png)", "png");
        GIF_Filter = new FileNameExtensionFilter("Compuserve Graphic Interchange Format(*.gif)", "gif");
        PSP_Filter = new FileNameExtensionFilter("Paintshop Pro images (*.psp)", "psp");
        JFIF_Filter = new FileNameExtensionFilter("JFIF images (*.jfif)", "jfif");
        RLE_Filter = new FileNameExtensionFilter("Run length encoded Windows bitmaps (*.rle)", "rle");
        DIB_Filter = new FileNameExtensionFilter("Device independant Windows bitmaps (*.dib)", "dib");
        WIN_Filter = new FileNameExtensionFilter("Truevision images (*.win)", "win");
        VST_Filter = new FileNameExtensionFilter("Truevision images (*.vst)", "vst");
        VDA_Filter = new FileNameExtensionFilter("Truevision images (*.vda)", "vda");
        TGA_Filter = new FileNameExtensionFilter("Truevision images (*.tga)", "tga");
        ICB_Filter = new FileNameExtensionFilter("Truevision images (*.icb)", "icb");
        FAX_Filter = new FileNameExtensionFilter("GFI fax images (*.fax)", "fax");
        EPS_Filter = new FileNameExtensionFilter("Encapsulated Postscript images (*.eps)", "eps");
        PCX_Filter = new FileNameExtensionFilter("ZSoft Paintbrush images (*.pcx)", "pcx");
        PCC_Filter = new FileNameExtensionFilter("ZSoft Paintbrush images (*.pcc)", "pcc");
        SCR_Filter = new FileNameExtensionFilter("Word 5.x screen capture images (*.scr)", "scr");
        RPF_Filter = new FileNameExtensionFilter("Alias/Wavefront images (*.rpf)", "rpf");

        RLA_Filter = new FileNameExtensionFilter("Alias/Wavefront images (*.rla)", "rla");
        SGI_Filter = new FileNameExtensionFilter("SGI true color images (*.sgi)", "sgi");
        RGBA_Filter = new FileNameExtensionFilter("SGI true color images with alpha (*.rgba)", "rgba");
        RGB_Filter = new FileNameExtensionFilter("SGI true color images (*.rgb)", "rgb");
        BW_Filter = new FileNameExtensionFilter("SGI black/white images (*.bw)", "bw");

        PSD_Filter = new FileNameExtensionFilter("Photoshop images (*.psd)", "psd");
        PDD_Filter = new FileNameExtensionFilter("Photoshop images (*.pdd)", "pdd");
        PPM_Filter = new FileNameExtensionFilter("Portable pixel map images (*.ppm)", "ppm");
        PGM_Filter = new FileNameExtensionFilter("Portable gray map images (*.pgm)", "pgm");
        PBM_Filter = new FileNameExtensionFilter("Portable bitmap images (*.pbm)", "pbm");
        CEL_Filter = new FileNameExtensionFilter("Autodesk images (*.cel)", "cel");
        PIC_Filter = new FileNameExtensionFilter("Autodesk images (*.pic)", "pic");
        PCD_Filter = new FileNameExtensionFilter("Kodak Photo-CD images (*.pcd)", "pcd");
        CUT_Filter = new FileNameExtensionFilter("Dr. Halo images (*.cut)", "cut");
        IFF_Filter = new FileNameExtensionFilter("Amiga Bitmap Graphic (8 bits)", "iff");
        ICO_Filter = new FileNameExtensionFilter("Windows icons (*.ico)", "ico");
        WMF_Filter = new FileNameExtensionFilter("Windows metafiles (*.wmf)", "wmf");
        EMF_Filter = new FileNameExtensionFilter("Windows enhanced meta files (*.emf)", "emf");
    
        // Creates the label that displays the image; it sits inside the scroll pane, so large
        // images scroll instead of growing the dialog.
        imageScrollPane = new javax.swing.JScrollPane();
        imageLabel = new javax.swing.JLabel();
        WSQtoStreamButton = new javax.swing.JButton();
        StreamToWSQbutton = new javax.swing.JButton();
        OpenButton = new javax.swing.JButton();
        SaveButton = new javax.swing.JButton();
        RegisterButton = new javax.swing.JButton();
        // Save needs m_image and Stream -> WSQ needs decoded bytes, so both buttons stay disabled
        // until Open or WSQ -> Stream succeeds.
        SaveButton.setEnabled(false);
        StreamToWSQbutton.setEnabled(false);

        // Closing disposes only this dialog; main also adds a listener that ends the process.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        imageLabel.setText("");
        // With empty text, the label's size comes from its icon alone, which sets the scroll range
        // used for centring.
        imageScrollPane.setViewportView(imageLabel);

        OpenButton.setText("Open");
        OpenButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                OpenButtonActionPerformed(evt);
            }
        });

        SaveButton.setText("Save");
        SaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                SaveButtonActionPerformed(evt);
            }
        });

        RegisterButton.setText("Register");
        RegisterButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                RegisterButtonActionPerformed(evt);
            }
        });

        WSQtoStreamButton.setText("WSQ -> Stream");
        WSQtoStreamButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                WSQtoStreamButtonActionPerformed(evt);
            }
        });

        StreamToWSQbutton.setText("Stream -> WSQ");
        StreamToWSQbutton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                StreamToWSQbuttonActionPerformed(evt);
            }
        });

        // GroupLayout puts the scroll pane across the full width, with two rows of buttons below
        // it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, WSQ -> Stream and Open share the first column, and Stream -> WSQ shares
        // the second column with Save and Register; the scroll pane spans the width on its own
        // row.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(WSQtoStreamButton)
                    .addComponent(OpenButton))
                .addGap(30, 30, 30)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(StreamToWSQbutton)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(SaveButton)
                        .addGap(63, 63, 63)
                        .addComponent(RegisterButton)))
                .addContainerGap(36, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(imageScrollPane)
                .addContainerGap())
        );
        // Vertically, the scroll pane gets a fixed preferred height of 284, followed by the stream
        // button row and then the Open/Save/Register row aligned on their baselines.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(imageScrollPane, javax.swing.GroupLayout.PREFERRED_SIZE, 284, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(WSQtoStreamButton)
                    .addComponent(StreamToWSQbutton))
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(OpenButton)
                    .addComponent(SaveButton)
                    .addComponent(RegisterButton))
                .addGap(0, 14, Short.MAX_VALUE))
        );

        // Sizes the dialog to the layout's preferred sizes, which the constructor then reads
        // through the viewport.
        pack();
    }

    /**
     * Loads any file the library accepts into m_image, shows it, centres the view and enables
     * Save; the pixel array and sizes come only from CreateBMPFromFile.
     */
    private void OpenButtonActionPerformed(java.awt.event.ActionEvent evt) {                                           
        System.out.println("OpenButton Action");
        
        // open file for read
        JFileChooser chooser = new JFileChooser();
        // Starts in the folder of the previous Open or WSQ load; the field starts as an empty
        // path.
        chooser.setCurrentDirectory(new File(lastOpenFolder));
        
        // Setting filters
        chooser.addChoosableFileFilter(WSQ_Filter);
        chooser.addChoosableFileFilter(BMP_Filter);
        chooser.addChoosableFileFilter(TIFF_Filter);
        chooser.addChoosableFileFilter(TIF_Filter);
        chooser.addChoosableFileFilter(JPG_Filter);
        chooser.addChoosableFileFilter(JP2_Filter);
        chooser.addChoosableFileFilter(JPC_Filter);
        chooser.addChoosableFileFilter(JPE_Filter);
        chooser.addChoosableFileFilter(JPEG_Filter);
        chooser.addChoosableFileFilter(PNG_Filter);
        chooser.addChoosableFileFilter(GIF_Filter);
        chooser.addChoosableFileFilter(PSP_Filter);
        
        chooser.addChoosableFileFilter(JFIF_Filter);
        chooser.addChoosableFileFilter(RLE_Filter);
        chooser.addChoosableFileFilter(DIB_Filter);
        chooser.addChoosableFileFilter(WIN_Filter);
        chooser.addChoosableFileFilter(VST_Filter);
        chooser.addChoosableFileFilter(VDA_Filter);
        chooser.addChoosableFileFilter(TGA_Filter);
        chooser.addChoosableFileFilter(ICB_Filter);
        chooser.addChoosableFileFilter(FAX_Filter);
        chooser.addChoosableFileFilter(EPS_Filter);
        chooser.addChoosableFileFilter(PCX_Filter);
        chooser.addChoosableFileFilter(PCC_Filter);
        chooser.addChoosableFileFilter(SCR_Filter);
        chooser.addChoosableFileFilter(RPF_Filter);

        chooser.addChoosableFileFilter(RLA_Filter);
        chooser.addChoosableFileFilter(SGI_Filter);
        chooser.addChoosableFileFilter(RGBA_Filter);
        chooser.addChoosableFileFilter(RGB_Filter);
        chooser.addChoosableFileFilter(BW_Filter);

        chooser.addChoosableFileFilter(PSD_Filter);
        chooser.addChoosableFileFilter(PDD_Filter);
        chooser.addChoosableFileFilter(PPM_Filter);
        chooser.addChoosableFileFilter(PGM_Filter);
        chooser.addChoosableFileFilter(PBM_Filter);
        chooser.addChoosableFileFilter(CEL_Filter);
        chooser.addChoosableFileFilter(PIC_Filter);
        chooser.addChoosableFileFilter(PCD_Filter);
        chooser.addChoosableFileFilter(CUT_Filter);
        chooser.addChoosableFileFilter(IFF_Filter);
        chooser.addChoosableFileFilter(ICO_Filter);
        chooser.addChoosableFileFilter(WMF_Filter);
        chooser.addChoosableFileFilter(EMF_Filter);

        // Setting the combined filter last makes it the one selected when the chooser opens, while
        // the single-type filters stay in the list.
        chooser.setFileFilter(All_Images_Filter);

        // show the dialog
        // if it was not approved return
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        
        // Remembered so that the next open dialog, in either handler, starts in the same folder.
        lastOpenFolder = chooser.getSelectedFile().getParent();
        String abs_file_path = chooser.getSelectedFile().getAbsolutePath();
    
            // These locals shadow the width and height fields, so opening a file here does not
            // change the size Stream -> WSQ uses.
            int width = 0;
            int height = 0;
            
            // Cleared before the call so that a loader that writes nothing leaves a 0 by 0 size
            // rather than values from an earlier image.
            dimension[0] = 0;
            dimension[1] = 0;
            
            // The library returns the pixel array and reports the image size through dimension;
            // width and height are read from it only after the call.
            data = WSQ_library.CreateBMPFromFile(dimension, abs_file_path);
            width = dimension[0];
            height = dimension[1];

        try
        {
            // Wraps the returned array without copying, so the raster and the displayed image read
            // directly from data.
            dataBuffer = new DataBufferInt(data, data.length);
            // A packed raster with a scanline stride equal to width; for example, a 640 by 480
            // image needs data to hold at least 307200 ints, and a shorter array makes this throw
            // into the catch below.
            java.awt.image.WritableRaster raster = java.awt.image.Raster.createPackedRaster(dataBuffer, width, height, width, bandMasks, null);

            // The alpha-premultiplied flag is true, but the colour model has no alpha band.
            m_image = new java.awt.image.BufferedImage(colorModel, raster, true, null);

            ImageIcon icon = new javax.swing.ImageIcon(m_image);
            // Replacing the icon changes the label's preferred size, which changes the scroll bar
            // maxima read by the centring code.
            imageLabel.setIcon(icon);
            
            // move scrollpane viewport to center
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    horizontal_scroll_bar.setValue((horizontal_scroll_bar.getMaximum() - rectangle_bounds.width) / 2);
                    vertical_scroll_bar.setValue((vertical_scroll_bar.getMaximum() - rectangle_bounds.height) / 2);
                }
            });

          // Read right after the file load; the printed ppi is whatever the last WSQ -> Stream
          // load stored, because this handler never sets it.
          comment_text = WSQ_library.ReadWSQ_comment();
          System.out.println("width = " + width + ", height = " + height + ", ppi = " + ppi + ", comment_text = " + comment_text);
          
          // Enabled only on success; any exception in this block leaves Save as it was and only
          // prints the error.
          SaveButton.setEnabled(true);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        };
        
    }                                          

    /**
     * Writes the pixels of the current m_image to the chosen file, using a numeric type that
     * depends on which filter was selected in the chooser.
     */
    private void SaveButtonActionPerformed(java.awt.event.ActionEvent evt) {                                           
        System.out.println("SaveButton Action");

        // open file for saving
        JFileChooser chooser = new JFileChooser();
        // Starts in the folder of the previous Save or Stream -> WSQ.
        chooser.setCurrentDirectory(new File(lastSaveFolder));
        
        // Setting filters
        /// Default filter
        chooser.setFileFilter(WSQ_Filter);
        // WSQ is set as the selected filter first, and these eleven are added as alternatives.
        chooser.addChoosableFileFilter(BMP_Filter);
        chooser.addChoosableFileFilter(TIF_Filter);
        chooser.addChoosableFileFilter(PNG_Filter);
        chooser.addChoosableFileFilter(JPG_Filter);
        chooser.addChoosableFileFilter(TGA_Filter);
        chooser.addChoosableFileFilter(RGB_Filter);
        chooser.addChoosableFileFilter(JP2_Filter);
        chooser.addChoosableFileFilter(JPC_Filter);
        chooser.addChoosableFileFilter(PBM_Filter);
        chooser.addChoosableFileFilter(PGM_Filter);
        chooser.addChoosableFileFilter(PPM_Filter);
        
        // show the dialog
        // if it was not approved return
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        lastSaveFolder = chooser.getSelectedFile().getParent();
        String abs_file_path = chooser.getSelectedFile().getAbsolutePath();
        
        // Default type 1 is kept when there is no filter, or when the filter has no extensions,
        // such as the chooser's accept-all filter, in which case ext_str stays null.
        int type = 1;
        
        javax.swing.filechooser.FileFilter filter = chooser.getFileFilter();

        String ext_str = null;
        // Only extension filters carry an extension; for those, the first one decides the type.
        if (filter instanceof FileNameExtensionFilter)
            ext_str = ((FileNameExtensionFilter)filter).getExtensions()[0];
        
        // Maps the extension to a type code for SaveBMPToFile: wsq 1, bmp 2, tif 3, png 4, jpg 5,
        // tga 6, rgb 7, jp2 8, jpc 9, pbm 10, pgm 11, ppm 12, gif 13, pnm 14, ras 15, mng 16, pcx
        // 17.
        if (filter == null)
            type = 1;
        else
        if(ext_str == "wsq")
            type = 1;
        else
        if(ext_str == "bmp")
            type = 2;
        else
        if(ext_str == "tif")
            type = 3;
        else
        if(ext_str == "png")
            type = 4;
        else
        if(ext_str == "jpg")
            type = 5;
        else
        if(ext_str == "tga")
            type = 6;
        else
        if(ext_str == "rgb")
            type = 7;
        else
        if(ext_str == "jp2")
            type = 8;
        else
        if(ext_str == "jpc")
            type = 9;
        else
        if(ext_str == "pbm")
            type = 10;
        else
        if(ext_str == "pgm")
            type = 11;
        else
        if(ext_str == "ppm")
            type = 12;
        else
        if(ext_str == "gif")
            type = 13;
        else
        if(ext_str == "pnm")
            type = 14;
        else
        if(ext_str == "ras")
            type = 15;
        else
        if(ext_str == "mng")
            type = 16;
        else
        if(ext_str == "pcx")
            type = 17;
        
        // The size comes from the image itself, not from the width and height fields, so Save
        // always matches the pixels it writes.
        int width = m_image.getWidth();
        int height = m_image.getHeight();
        System.out.println("image width = " + width + ", height = " + height + ", type = " + type);
        // getData returns a raster holding the image's pixels, and its buffer is cast to int
        // because every image here is built on a DataBufferInt.
        java.awt.image.DataBufferInt dataBuffer = (java.awt.image.DataBufferInt)m_image.getData().getDataBuffer();
        if (dataBuffer == null)
        {
            System.out.println("Error: unable to cast to DataBufferInt");
            return;
        }
        // The file name is passed as chosen; nothing here adds an extension, so the type code
        // alone tells the library the format.
        WSQ_library.SaveBMPToFile(dataBuffer.getData(), width, height, abs_file_path, type);
        
    }                                          

    /**
     * Delegates entirely to the library and changes no state in this dialog.
     */
    private void RegisterButtonActionPerformed(java.awt.event.ActionEvent evt) {                                               
        System.out.println("RegisterButton Action");
        WSQ_library.RegisterWSQ();
    }                                              

    /**
     * Reads a WSQ file into memory, decodes it into output_data_stream and the width, height and
     * ppi fields, displays it, and then enables Stream -> WSQ.
     */
    private void WSQtoStreamButtonActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        System.out.println("WSQtoStreamButton Action");
        
        // open file for read
        JFileChooser chooser = new JFileChooser();
        
        // Uses the same remembered folder as Open and offers only the WSQ filter.
        chooser.setCurrentDirectory(new File(lastOpenFolder));
        chooser.setFileFilter(WSQ_Filter);

        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        
        // Updates the folder shared with Open.
        lastOpenFolder = chooser.getSelectedFile().getParent();
        String abs_file_path = chooser.getSelectedFile().getAbsolutePath();

        System.out.println(abs_file_path);

        try
        {
            // The stream is closed automatically by try-with-resources, even when the read throws.
            try (java.io.FileInputStream fis = new java.io.FileInputStream(abs_file_path))
            {
                // The buffer is sized from available() and filled by one read call.
                input_data_stream = new byte[fis.available()];
                fis.read(input_data_stream);
            }

            // Returns the decoded pixel bytes and reports width, height and ppi through the
            // three-slot array.
            output_data_stream = WSQ_library.WSQ_decode_stream(input_data_stream, imageProperties);
            width = imageProperties[0];
            height = imageProperties[1];
            ppi = imageProperties[2];
            System.out.println("width = " + width + ", height = " + height + ", ppi = " + ppi);

            // Reset before the second library call so the size comes only from that call.
            dimension[0] = 0;
            dimension[1] = 0;

            // Builds the on-screen image from the same compressed bytes, and its dimension values
            // overwrite the width and height fields that Stream -> WSQ later uses.
            data = WSQ_library.CreateBMPFromWSQByteArray(dimension, input_data_stream);
            width = dimension[0];
            height = dimension[1];

            try
            {
                // Same wrapping as in Open: the array is shared, not copied, and must hold
                // width*height ints.
                dataBuffer = new DataBufferInt(data, data.length);
                java.awt.image.WritableRaster raster = java.awt.image.Raster.createPackedRaster(dataBuffer, width, height, width, bandMasks, null);

                // Replaces the image that Save writes, although Save's button is not enabled here.
                m_image = new java.awt.image.BufferedImage(colorModel, raster, true, null);

                ImageIcon icon = new javax.swing.ImageIcon(m_image);
                imageLabel.setIcon(icon);

                // move scrollpane viewport to center
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Centres horizontally with half of the range left after the view width,
                        // taken from the rectangle captured at construction.
                        horizontal_scroll_bar.setValue(
                            (horizontal_scroll_bar.getMaximum() -
                            rectangle_bounds.width
                            ) / 2);
                        vertical_scroll_bar.setValue(
                                (vertical_scroll_bar.getMaximum() -
                                rectangle_bounds.height
                                ) / 2);
                    }
                });
            }
            catch (Exception e)
            {
                System.out.println(e.toString());
            };


            // The message appears even when building the display image failed, because that
            // failure is caught inside and only printed.
            javax.swing.JOptionPane.showMessageDialog(null, "WSQ file was loaded into memory stream and decompressed into another memory stream.\nNow please press button \"stream -> WSQ\" to compress memory stream and save it to file.\nWSQ compressed byte array was converted to HBITMAP for showing on screen.", "WSQ Image Library", javax.swing.JOptionPane.INFORMATION_MESSAGE);

            // Enabled only when decoding and the file read succeed; an exception skips this line,
            // so the button stays as it was.
            StreamToWSQbutton.setEnabled(true);
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        };
    }                                                 

    /**
     * Rotates the decoded bytes by 180 degrees, encodes them to WSQ, and writes them to a new
     * file; it needs output_data_stream, width, height and ppi from a previous WSQ -> Stream load.
     */
    private void StreamToWSQbuttonActionPerformed(java.awt.event.ActionEvent evt) {                                                  
        System.out.println("StreamToWSQbutton Action");
        
        // open file for saving
        JFileChooser chooser = new JFileChooser();
        // Shares the remembered save folder with Save.
        chooser.setCurrentDirectory(new File(lastSaveFolder));
        /// Default filter
        chooser.setFileFilter(WSQ_Filter);
        
        // show the dialog
        // if it was not approved return
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        // Saved for the next save dialog in either handler.
        lastSaveFolder = chooser.getSelectedFile().getParent();
        String abs_file_path = chooser.getSelectedFile().getAbsolutePath();

        try
        {
            // The bitrate and comment are fixed here on every call and replace any comment read by
            // Open.
            bitrate = 0.75;
            comment_text = "Examplesoft";

            /* flip decoded memory stream data up-down and left-right before compressing it */
            flipped_data_stream = new byte[width*height];
            {
                // The block scopes the loop variables to the flip.
                int x, y;
                int dst_row, neg_x;
                int src_row;
                int src_offset, dst_offset;
                // Each source pixel goes to the mirrored row and the mirrored column, which is a
                // 180 degree rotation; with width 3 and height 2, source offset 0 (x 0, y 0) goes
                // to row start 3 plus column 2, which is offset 5.
                for (y = 0; y < height; y++)
                {
                    src_row = width*y;
                    // Row y lands at row height-y-1, so the first row becomes the last one.
                    dst_row = width*(height-y-1);

                    for (x = 0; x < width; x++)
                    {
                        src_offset = src_row + x;
                        // Column x lands at column width-x-1, so the first column becomes the last
                        // one.
                        neg_x = (width-x-1);
                        dst_offset = dst_row + neg_x; // flip the image up-down AND left-right

                        // If output_data_stream holds fewer than width*height bytes, this throws,
                        // and the catch below only prints the error.
                        flipped_data_stream[dst_offset] = output_data_stream[src_offset];
                    }
                }
            }

            // Encodes the rotated bytes using the width and height left by the last WSQ load, plus
            // its ppi.
            encoded_data_stream = WSQ_library.WSQ_encode_stream(flipped_data_stream, width, height, bitrate, ppi, comment_text);

            // ".wsq" is added to whatever name was chosen, so choosing "out" writes "out.wsq".
            String filepath = abs_file_path + ".wsq";
            // The output stream is closed by try-with-resources, and an existing file at that path
            // is overwritten.
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(filepath))
            {
                fos.write(encoded_data_stream);
            }

            // The message tells the user to reopen the saved file with Open, where the rotation
            // becomes visible.
            javax.swing.JOptionPane.showMessageDialog(null, "Memory stream was compressed into another memory stream and saved to WSQ file.\nNow please press button \"Open\", select the saved file, open it and have a look at the\nresults of memory stream processing. The processed image is mirrored/flipped\n(UP<->DOWN and LEFT<->RIGHT).", "WSQ Image Library", javax.swing.JOptionPane.INFORMATION_MESSAGE);
            
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        };
    }                                                 

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        /* Set the Nimbus look and feel */
        /* If Nimbus is not available, stay with the
         * default look and feel.
         */
        try
        {
            // Selects Nimbus if it is installed; otherwise the default look and feel remains.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels())
            {
                if ("Nimbus".equals(info.getName()))
                {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        }
        catch (ClassNotFoundException ex)
        {
            // Each of these failures is only logged, and startup continues with the current look
            // and feel.
            java.util.logging.Logger.getLogger(NewJDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (InstantiationException ex)
        {
            java.util.logging.Logger.getLogger(NewJDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (IllegalAccessException ex)
        {
            java.util.logging.Logger.getLogger(NewJDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        catch (javax.swing.UnsupportedLookAndFeelException ex)
        {
            java.util.logging.Logger.getLogger(NewJDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // The dialog is built and shown on the event dispatch thread, as Swing components
            // require.
            public void run()
            {
                // An unshown JFrame serves as the owner, and the dialog is modal.
                NewJDialog dialog = new NewJDialog(new javax.swing.JFrame(), true);
                // Closing the window ends the process, in addition to the dispose set in
                // initComponents.
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e)
                    {
                        System.exit(0);
                    }
                });
                // Because the dialog is modal, setVisible blocks this event task until the dialog
                // is hidden.
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * Assigned by each constructor, while the handlers call the library's methods statically.
     */
    private static WSQ_library m_wsq_library = null;
    /**
     * The image last built by Open or WSQ -> Stream; Save reads it, and it is shared by all
     * instances.
     */
    private static java.awt.image.BufferedImage m_image = null;

    /**
     * Empty strings until the first approved dialog; after that they hold the parent folder of the
     * last chosen file.
     */
    String lastSaveFolder = "";
    String lastOpenFolder = "";

    /**
     * Set once in the constructor and read only by the centring tasks.
     */
    java.awt.Rectangle rectangle_bounds = null;
    javax.swing.JScrollBar horizontal_scroll_bar = null;
    javax.swing.JScrollBar vertical_scroll_bar = null;

    private javax.swing.JButton OpenButton;
    private javax.swing.JButton RegisterButton;
    private javax.swing.JButton SaveButton;
    private javax.swing.JButton StreamToWSQbutton;
    private javax.swing.JButton WSQtoStreamButton;
    private javax.swing.JLabel imageLabel;
    private javax.swing.JScrollPane imageScrollPane;

}
