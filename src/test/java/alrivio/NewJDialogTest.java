/*
 * Exercises NewJDialog through real Swing interaction: each test builds a fresh dialog on the
 * event thread and clicks its buttons with invokeLater, so a modal file chooser or message box
 * opened by a handler does not block the test thread. The test then polls the showing windows for
 * that chooser or box and answers it. After answering, settle queues an empty task behind the
 * click to wait for the handler and rethrows anything the handler threw, so calls go press,
 * choose, optionally message, then settle. Results are read from the dialog's private fields by
 * reflection and from the files written into the per-test temporary folder.
 */
package alrivio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the dialog as Main creates it: presses its buttons and answers its file chooser and
 * message boxes as a user would. Needs a display (Xvfb).
 */
class NewJDialogTest
{
    /**
     * JUnit injects a new empty folder for each test, so file listings and names from one test
     * never meet another's.
     */
    @TempDir
    File dir;

    private NewJDialog dialog;
    /**
     * Written on the event thread by press and read on the test thread by settle; volatile so the
     * read sees the write.
     */
    private volatile Throwable thrown;

    @BeforeEach
    void createDialog() throws Exception
    {
        // Built inside invokeAndWait so the Swing components are made on the event thread and the
        // field is set before the test body runs.
        SwingUtilities.invokeAndWait(() -> dialog = new NewJDialog(null, true));
    }

    @Test
    void startShowsTheDialogCentredAndClosingEndsIt() throws Exception
    {
        // Main runs on its own thread because the test expects it to keep running until the dialog
        // closes, and the test thread must stay free to find and close that dialog.
        Thread main = new Thread(() -> Main.main(new String[0]));
        main.start();
        NewJDialog shown = await(NewJDialog.class);
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // Top-left corner that centres the dialog; for example, a 1024x768 screen and a 400x300
        // dialog give (312, 234).
        Point centred = new Point(screen.width / 2 - shown.getWidth() / 2, screen.height / 2 - shown.getHeight() / 2);
        // The window system may report the new window at its origin before it has placed it.
        for (int i = 0; i < 100 && !centred.equals(shown.getLocation()); i++)
            Thread.sleep(50);
        assertEquals(centred, shown.getLocation());
        // Sends the close event a title-bar click would, on the event thread; the thread running
        // Main must then end within 10 seconds.
        SwingUtilities.invokeLater(() -> shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING)));
        main.join(10000);
        assertFalse(main.isAlive());
    }

    @Test
    void openShowsPngAndBmpAndKeepsTheImageOnAnUnreadableFile() throws Exception
    {
        // Save must start disabled and be enabled once an image is open.
        assertFalse(this.<JButton>field("SaveButton").isEnabled());
        for (String format : new String[] {"png", "bmp"})
        {
            // The odd 83x61 size and separate red, green and blue ramps make a swapped axis or
            // channel fail the pixel check.
            BufferedImage picture = picture(83, 61, false);
            open(write(picture, format));
            BufferedImage shown = field("m_image");
            assertEquals(83, shown.getWidth());
            assertEquals(61, shown.getHeight());
            for (int y = 0; y < 61; y++)
                for (int x = 0; x < 83; x++)
                    assertEquals(picture.getRGB(x, y) & 0xFFFFFF, shown.getRGB(x, y) & 0xFFFFFF, format);
        }
        assertTrue(this.<JButton>field("SaveButton").isEnabled());

        Object shown = field("m_image");
        File text = new File(dir, "text.png");
        Files.writeString(text.toPath(), "not an image");
        open(text);
        // Identity, not equality: a failed open must leave the very same image object in place.
        assertSame(shown, field("m_image"));
    }

    @Test
    void saveWritesTheFormatOfTheChosenFilter() throws Exception
    {
        open(write(picture(90, 70, false), "png"));
        // The accept-all filter ("*") keeps the WSQ default.
        String[][] cases = {{"bmp", "424d"}, {"png", "89504e47"}, {"tif", "4d4d002a"}, {"pgm", "5035"}, {"rgb", "01da"}, {"*", "ffa0"}};
        for (String[] c : cases)
        {
            // The '*' case is named 'all' so the name stays usable as a file name.
            File file = new File(dir, "saved-" + c[0].replace("*", "all"));
            press("SaveButton");
            choose(c[0], file);
            settle();
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Compares as many leading bytes as the hex string has digit pairs: '89504e47' checks
            // the first four bytes of the png file.
            assertEquals(c[1], HexFormat.of().formatHex(bytes, 0, c[1].length() / 2), c[0]);
            // Reopening each saved file checks that every chosen format reads back at the 90x70
            // size.
            open(file);
            BufferedImage shown = field("m_image");
            assertEquals(new Dimension(90, 70), new Dimension(shown.getWidth(), shown.getHeight()), c[0]);
        }
    }

    @Test
    void registerIsRefusedAndTheDialogKeepsWorking() throws Exception
    {
        // System.out is swapped for a buffer to catch what the register handler prints; the
        // finally block puts it back even if the click or settle fails, so later tests print
        // normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try
        {
            press("RegisterButton");
            // Waits for the handler before the buffer is read, so the printed text is complete.
            settle();
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("refused"), printed.toString());
        // After the refused registration, opening an image must still work.
        open(write(picture(41, 37, false), "png"));
        assertEquals(41, this.<BufferedImage>field("m_image").getWidth());
    }

    @Test
    void wsqToStreamDecodesTheFileIntoAGreyStream() throws Exception
    {
        BufferedImage picture = wsqToStream();
        // One byte per pixel: 99 * 85 = 8415 grey values.
        assertEquals(99 * 85, this.<byte[]>field("output_data_stream").length);
        // Width, height and resolution; 500 is the ppi that WsqLibrary.SaveBMPToFile passes to the
        // encoder when saving as WSQ.
        assertArrayEquals(new int[] {99, 85, 500}, field("imageProperties"));
        // WSQ is lossy, so pixels may differ; a mean grey error under 5 levels of 255 is accepted.
        assertTrue(meanError(picture, field("m_image"), false) < 5);
        assertTrue(this.<JButton>field("StreamToWSQbutton").isEnabled());
    }

    @Test
    void wsqToStreamOfAFileThatIsNotWsqIsReportedAndEnablesNothing() throws Exception
    {
        File text = new File(dir, "text.wsq");
        Files.writeString(text.toPath(), "not a WSQ file");
        press("WSQtoStreamButton");
        // A null extension matches no filter, so the chooser keeps the filter it shows.
        choose(null, text);
        settle();
        // settle fails the test if the handler threw, so the bad file must be handled without an
        // exception and leave the encode button disabled.
        assertFalse(this.<JButton>field("StreamToWSQbutton").isEnabled());
    }

    @Test
    void streamToWsqEncodesTheTurnedStreamWithItsComment() throws Exception
    {
        BufferedImage picture = wsqToStream();
        press("StreamToWSQbutton");
        // Saved without an extension; the open below expects the dialog to have written
        // turned.wsq.
        choose(null, new File(dir, "turned"));
        assertTrue(message().contains("saved to WSQ file"));
        settle();
        open(new File(dir, "turned.wsq"));
        // With turned true, each pixel is compared with the one mirrored in both axes, the
        // 180-degree turn the stream encode is expected to apply.
        assertTrue(meanError(picture, field("m_image"), true) < 5);
        // The comment given by the encode must come back when the file is opened.
        assertEquals("Examplesoft", field("comment_text"));
    }

    @Test
    void cancellingStreamToWsqWritesNothing() throws Exception
    {
        wsqToStream();
        // Listing before the cancelled save; equal sets afterwards mean no file was created or
        // removed.
        Set<String> before = Set.of(dir.list());
        press("StreamToWSQbutton");
        // A null file cancels the chooser instead of approving a selection.
        choose(null, null);
        settle();
        assertEquals(before, Set.of(dir.list()));
    }

    /** Opens a grey picture, saves it as WSQ, then decodes that file with WSQ -> Stream. */
    private BufferedImage wsqToStream() throws Exception
    {
        BufferedImage picture = picture(99, 85, true);
        open(write(picture, "png"));
        File wsq = new File(dir, "grey.wsq");
        press("SaveButton");
        // Saves through the filter whose first extension is wsq, giving the file the decode step
        // reads.
        choose("wsq", wsq);
        settle();
        press("WSQtoStreamButton");
        choose(null, wsq);
        // The decode handler confirms in a message box, which is answered here before settle waits
        // for the handler.
        assertTrue(message().contains("decompressed"));
        settle();
        return picture;
    }

    private void open(File file) throws Exception
    {
        press("OpenButton");
        choose(null, file);
        settle();
    }

    /** Clicks a button later on the event thread, keeping what its handler throws. */
    private void press(String button)
    {
        // Cleared first so an exception left from an earlier press is not reported for this one.
        thrown = null;
        // invokeLater, not invokeAndWait: the handler opens modal windows that block until
        // answered, and the test thread must stay free to answer them.
        SwingUtilities.invokeLater(() -> {
            try
            {
                this.<JButton>field(button).doClick();
            }
            catch (Throwable t)
            {
                thrown = t;
            }
        });
    }

    /** Answers the file chooser: picks the filter of that first extension ("*": accept all), then the file, or cancels. */
    private void choose(String extension, File file) throws Exception
    {
        JFileChooser chooser = await(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            // The accept-all filter is not a FileNameExtensionFilter, so the loop below cannot
            // pick it.
            if ("*".equals(extension))
                chooser.setFileFilter(chooser.getAcceptAllFileFilter());
            for (FileFilter filter : chooser.getChoosableFileFilters())
                if (filter instanceof FileNameExtensionFilter && ((FileNameExtensionFilter) filter).getExtensions()[0].equals(extension))
                    chooser.setFileFilter(filter);
            if (file == null)
                chooser.cancelSelection();
            else
            {
                chooser.setSelectedFile(file);
                // Approving or cancelling closes the chooser and lets the blocked handler
                // continue.
                chooser.approveSelection();
            }
        });
    }

    /** Presses OK on the message box and returns its text. */
    private String message() throws Exception
    {
        JOptionPane pane = await(JOptionPane.class);
        // Setting the pane's value closes the dialog that JOptionPane's show methods build around
        // it.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        // String.valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(pane.getMessage());
    }

    /** Waits until the pressed handler has returned, and fails with what it threw. */
    private void settle() throws Exception
    {
        // An empty task runs only after every event queued before it, including the click from
        // press.
        SwingUtilities.invokeAndWait(() -> { });
        if (thrown != null)
            throw new AssertionError(thrown);
    }

    private static <T> T await(Class<T> type) throws Exception
    {
        AtomicReference<T> found = new AtomicReference<>();
        // Polls every 50 ms for up to 10 seconds, because the window appears only after the event
        // thread runs the handler.
        for (long end = System.currentTimeMillis() + 10000; found.get() == null && System.currentTimeMillis() < end; Thread.sleep(50))
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && found.get() == null)
                        found.set(find(window, type));
            });
        if (found.get() == null)
            throw new AssertionError("no " + type.getSimpleName() + " showing");
        return found.get();
    }

    private static <T> T find(Component component, Class<T> type)
    {
        // Depth first: the component itself, then each child in order; gives the first match or
        // null.
        if (type.isInstance(component))
            return type.cast(component);
        if (component instanceof Container)
            for (Component child : ((Container) component).getComponents())
            {
                T found = find(child, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name)
    {
        try
        {
            java.lang.reflect.Field field = NewJDialog.class.getDeclaredField(name);
            field.setAccessible(true);
            // The unchecked cast fails only at the caller, with a ClassCastException, if T does
            // not match the field's type.
            return (T) field.get(dialog);
        }
        catch (ReflectiveOperationException e)
        {
            // A missing or renamed field fails the test with the reflection error as its cause.
            throw new AssertionError(e);
        }
    }

    private File write(BufferedImage picture, String format) throws Exception
    {
        // createTempFile gives each picture its own name in the test folder, so writing the same
        // format twice never overwrites.
        File file = File.createTempFile("picture", "." + format, dir);
        // ImageIO.write returns false when no writer serves the format, which would leave the
        // empty temp file behind.
        assertTrue(ImageIO.write(picture, format, file));
        return file;
    }

    private static BufferedImage picture(int width, int height, boolean grey)
    {
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
            {
                // v stays within 38..218 (128 plus or minus 60 plus or minus 30), a valid byte; at
                // x = y = 0 it is 128 + 0 + 30 = 158.
                int v = (int) (128 + 60 * Math.sin((x + y) / 1.5) + 30 * Math.cos(x / 8.0));
                // Grey repeats v in all three channels; colour puts ramps x*3 and y*4, wrapped to
                // a byte, in red and green, and v in blue.
                picture.setRGB(x, y, grey ? v * 0x010101 : (x * 3 & 0xFF) << 16 | (y * 4 & 0xFF) << 8 | v);
            }
        return picture;
    }

    /** Mean grey difference between a picture and a shown image, or the shown image turned by 180 degrees. */
    private static double meanError(BufferedImage picture, BufferedImage shown, boolean turned)
    {
        int width = picture.getWidth(), height = picture.getHeight();
        double sum = 0;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                sum += Math.abs((picture.getRGB(x, y) & 0xFF)
                    - (shown.getRGB(turned ? width - 1 - x : x, turned ? height - 1 - y : y) & 0xFF));
        // Averages over every pixel of the picture, so a 99x85 image divides by 8415.
        return sum / (width * height);
    }
}
