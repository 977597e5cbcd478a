package stubs.devices;

import com.alvorio.cl.IvHR;
import com.alvorio.plugin.IVideoCapture;
import com.alvorio.plugin.PluginBase;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the workstation's webcam; no camera is opened. The workstation data names it by its
 * full class name as a plugin. Each frame is a 640x480 test picture: colour bars, a bar that moves
 * with the time and the time of the frame, so successive frames differ.
 */
public class StandInCamera extends PluginBase implements IVideoCapture {

    private static final Color[] BARS = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN, Color.MAGENTA, Color.RED, Color.BLUE};

    public StandInCamera(IvHR owner) {
        super(owner, StandInCamera.class.getName(), LkSNPluginType.Device, "Camera (stand-in)", "");
    }

    @Override
    protected void doInit() {
        setStatus(PlgStatus.Active, "");
    }

    @Override
    public BufferedImage grabFrame() {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < BARS.length; i++) {
            g.setColor(BARS[i]);
            g.fillRect(i * 640 / BARS.length, 0, 640 / BARS.length + 1, 480);
        }
        LocalTime now = LocalTime.now();
        g.setColor(Color.BLACK);
        g.fillRect((int) (now.toNanoOfDay() / 10_000_000 % 640), 0, 12, 480);
        g.fillRect(0, 400, 640, 80);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString(now.format(DateTimeFormatter.ofPattern("HH:mm:ss.SSS")), 20, 455);
        g.dispose();
        return img;
    }
}
