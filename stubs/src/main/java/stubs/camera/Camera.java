/*
 * Stand-in for the phone's camera, which MicroEmulator lacks: the capture
 * player behind Manager.createPlayer("capture://video" | "capture://image")
 * and its VideoControl. The frame it sees is the image file named by system
 * property stubs.camera.image, else a plain frame it draws. The viewfinder is
 * an ImageItem of that frame; a snapshot encodes it as JPEG ("jpg", "jpeg")
 * or PNG ("png", or null for the default).
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

public final class Camera implements Player, VideoControl {
    /** Width of the viewfinder when not full screen. */
    private static final int PREVIEW_WIDTH = 80;

    private int state = UNREALIZED;

    private ImageItem viewfinder;

    private BufferedImage frame;

    public void realize() throws MediaException {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
        if (state == UNREALIZED) {
            frame = frame();
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        state = Math.max(state, PREFETCHED);
    }

    public void start() throws MediaException {
        prefetch();
        state = STARTED;
    }

    public void stop() {
        if (state == STARTED) {
            state = PREFETCHED;
        }
    }

    /**
     * Stays PREFETCHED after stopping, while an MMAPI Player returns to REALIZED on deallocate.
     */
    public void deallocate() {
        stop();
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        return 0;
    }

    public long getMediaTime() {
        return TIME_UNKNOWN;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        return "video/x-raw";
    }

    public void setLoopCount(int count) {
    }

    /**
     * Listeners are dropped, so no player events such as STARTED or STOPPED ever reach them,
     * unlike MMAPI.
     */
    public void addPlayerListener(PlayerListener listener) {
    }

    public void removePlayerListener(PlayerListener listener) {
    }

    public Control[] getControls() {
        return new Control[] { this };
    }

    public Control getControl(String type) {
        return "VideoControl".equals(type) || VideoControl.class.getName().equals(type) ? this : null;
    }

    /**
     * Only USE_GUI_PRIMITIVE is taken, while MMAPI also offers USE_DIRECT_VIDEO. A second call
     * here just builds a new viewfinder, where MMAPI throws IllegalStateException.
     */
    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE || state == UNREALIZED || state == CLOSED) {
            throw new IllegalArgumentException("only USE_GUI_PRIMITIVE, once realized");
        }
        viewfinder = new ImageItem(null, null, ImageItem.LAYOUT_CENTER, "[camera]");
        setDisplayFullScreen(false);
        return viewfinder;
    }

    /** Full screen shows the whole frame, else a preview of PREVIEW_WIDTH pixels. */
    public void setDisplayFullScreen(boolean fullScreenMode) {
        int width = fullScreenMode ? frame.getWidth() : PREVIEW_WIDTH;
        int height = frame.getHeight() * width / frame.getWidth();
        BufferedImage shown = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = shown.createGraphics();
        g.drawImage(frame, 0, 0, width, height, null);
        g.dispose();
        byte[] png = encode(shown, "png");
        viewfinder.setImage(Image.createImage(png, 0, png.length));
    }

    /**
     * Takes bare format names only, so an MMAPI image type such as "encoding=png" gives
     * MediaException here.
     */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (state == UNREALIZED || state == CLOSED) {
            throw new IllegalStateException("camera not realized");
        }
        String format = imageType == null ? "png" : imageType.toLowerCase();
        if (format.equals("jpeg")) {
            format = "jpg";
        }
        if (!format.equals("jpg") && !format.equals("png")) {
            throw new MediaException("Unsupported snapshot type: " + imageType);
        }
        return encode(frame, format);
    }

    private static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return out.toByteArray();
    }

    /** What the lens sees: the configured image file, or a plain drawn scene. */
    private static BufferedImage frame() throws MediaException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        String file = System.getProperty("stubs.camera.image");
        if (file != null && file.length() != 0) {
            try {
                BufferedImage read = ImageIO.read(new File(file));
                if (read == null) {
                    throw new MediaException("Not an image: " + file);
                }
                image = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_RGB);
                g = image.createGraphics();
                g.drawImage(read, 0, 0, null);
            } catch (IOException e) {
                throw new MediaException("Cannot read " + file + ": " + e);
            }
        } else {
            g.setColor(new Color(0x87CEEB));
            g.fillRect(0, 0, 160, 80);
            g.setColor(new Color(0x228B22));
            g.fillRect(0, 80, 160, 40);
            g.setColor(Color.YELLOW);
            g.fillOval(110, 15, 30, 30);
        }
        g.dispose();
        return image;
    }
}
