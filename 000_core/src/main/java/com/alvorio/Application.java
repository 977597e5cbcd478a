package com.alvorio;

import com.alvorio.app.AppBase;
import com.alvorio.cl.EAbort;
import com.alvorio.cl.EUserException;
import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHRList;
import com.alvorio.cl.JvHRObject;
import com.alvorio.cl.JvUtils;
import com.alvorio.forms.FrmMain;
import com.alvorio.library.AptContainer;
import com.alvorio.library.CFG;
import com.alvorio.library.COMPortManager;
import com.alvorio.library.LOG;
import com.alvorio.plugin.PluginManager;
import com.alvorio.ui.IMsgDlgListener;
import com.alvorio.ui.MsgDlg;
import com.alvorio.ui.TP_Main;
import com.alvorio.ui.TP_Toolbar;
import com.alvorio.vcl.JvRectangle;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The program's start and its process-wide state: the root of the owner tree, the running
 * application (AppAccessCtrl or AppPOS, chosen by the launch argument APP=...), the screens, the
 * main task pads, and the end of the process (terminate, with or without restart).
 */
public class Application {
    /** The root of the owner tree: everything that lives as long as the process is owned by it. */
    public static final IvHR hr = new JvHRObject(null);

    /** The main task pad and the toolbar of the board; their constructors register them here. */
    public static TP_Main tpMain = null;
    public static TP_Toolbar tpToolbar = null;

    /** The screen of the main window, and the second screen for the customer display (or null). */
    public static GraphicsConfiguration screenMain = null;
    public static GraphicsConfiguration screenCustomer = null;

    public static final String DEFAULT_CONFIG_FILE = "config.xml";
    /** Fired at each new minute: what depends on the time of day (promotions, sale hours) refreshes. */
    public static final String EVENT_TimeChanged = "EVENT_TimeChanged";

    private static final String[] APP_CLASSES = {
            "com.alvorio.app.access.library.AppAccessCtrl",
            "com.alvorio.app.pos.library.AppPOS"};

    private static String[] launchArgs = new String[0];
    private static AppBase currentApp = null;
    private static final JvHRList<AptContainer> aptContainers = new JvHRList<>(hr);
    private static volatile boolean terminating = false;

    public static void main(String[] args) {
        setLaunchArgs(args);
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handleException(e));
            CFG.loadConfig(getConfigFileName());
            initScreens();
            startClock();
            showMainWindow();
            createApp(findLaunchArgParam("APP")).initialize();
        } catch (Throwable t) {
            LOG.error(t);
            if (!GraphicsEnvironment.isHeadless())
                JOptionPane.showMessageDialog(null, JvUtils.getErrorMessage(t), "Start failed", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }

    /** The local config file: CONFIG=path when given, else config.xml in the working directory. */
    public static String getConfigFileName() {
        String fn = findLaunchArgParam("CONFIG");
        return new File(fn == null || fn.isEmpty() ? DEFAULT_CONFIG_FILE : fn).getAbsolutePath();
    }

    /** Fires EVENT_TimeChanged at the start of every minute (daemon thread). */
    private static void startClock() {
        Thread clock = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(60000 - System.currentTimeMillis() % 60000);
                    JvEventDispatcher.fire(null, EVENT_TimeChanged);
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable t) {
                    LOG.error(t);
                }
            }
        }, "Clock");
        clock.setDaemon(true);
        clock.start();
    }

    /** Creates the application named by APP=... through its (IvHR) constructor. */
    static AppBase createApp(String appName) throws Exception {
        if (appName == null || appName.isEmpty())
            throw new IllegalArgumentException("Launch argument APP=AppAccessCtrl or APP=AppPOS missing");
        for (String className : APP_CLASSES)
            if (className.endsWith("." + appName) || className.equals(appName))
                return (AppBase) Class.forName(className).getConstructor(IvHR.class).newInstance(hr);
        throw new IllegalArgumentException("Unknown application: " + appName);
    }

    private static void initScreens() {
        if (GraphicsEnvironment.isHeadless())
            return;
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice main = ge.getDefaultScreenDevice();
        screenMain = main.getDefaultConfiguration();
        screenCustomer = null;
        for (GraphicsDevice gd : ge.getScreenDevices())
            if (gd != main && gd.getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                screenCustomer = gd.getDefaultConfiguration();
                break;
            }
        JvEventDispatcher.fire(null, "EVENT_InitScreen");
    }

    private static void showMainWindow() {
        if (GraphicsEnvironment.isHeadless())
            return;
        JFrame window = FrmMain.getInstance().getWindow();
        window.setTitle(CFG.Config.TestSystem.getBoolean() ? "Alvorio (test system)" : "Alvorio");
        window.setBounds(getAppRect());
        if (!isDebugMode())
            window.setExtendedState(JFrame.MAXIMIZED_BOTH);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                terminate();
            }
        });
        window.setVisible(true);
    }

    ////////////////////////////////////////////////////////////////////
    //// Launch arguments and version

    /** The value of a launch argument written NAME=value (name case-insensitive), or null. */
    public static String findLaunchArgParam(String name) {
        for (String arg : launchArgs) {
            int p = arg == null ? -1 : arg.indexOf('=');
            if (p > 0 && arg.substring(0, p).trim().equalsIgnoreCase(name))
                return arg.substring(p + 1).trim();
        }
        return null;
    }

    static void setLaunchArgs(String[] args) {
        launchArgs = args == null ? new String[0] : args.clone();
    }

    /** The version of the running jar; "DEBUG" when the classes do not come from a versioned jar. */
    public static String getVersion() {
        String v = Application.class.getPackage() == null ? null : Application.class.getPackage().getImplementationVersion();
        return v == null || v.isEmpty() ? "DEBUG" : v;
    }

    /** True with the launch argument DEBUG=true or when a debugger is attached. */
    public static boolean isDebugMode() {
        if ("true".equalsIgnoreCase(findLaunchArgParam("DEBUG")))
            return true;
        try {
            for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
                if (a.startsWith("-agentlib:jdwp") || a.startsWith("-Xrunjdwp"))
                    return true;
        } catch (Throwable t) {
            // no management bean: not in debug
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////
    //// Current application and access points

    public static AppBase getCurrentApp() {
        return currentApp;
    }

    public static void setCurrentApp(AppBase app) {
        currentApp = app;
    }

    /** Access point containers are finalized when the program ends. */
    public static void addAptContainer(AptContainer aptContainer) {
        synchronized (aptContainers) {
            if (!aptContainers.contains(aptContainer))
                aptContainers.add(aptContainer);
        }
    }

    public static List<AptContainer> getAptContainers() {
        synchronized (aptContainers) {
            return new ArrayList<>(aptContainers);
        }
    }

    /** The area the main window may use on the main screen (without task bars). */
    public static JvRectangle getAppRect() {
        Rectangle r;
        if (screenMain == null) {
            r = GraphicsEnvironment.isHeadless() ? new Rectangle(0, 0, 1280, 800)
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        } else {
            r = screenMain.getBounds();
            Insets in = Toolkit.getDefaultToolkit().getScreenInsets(screenMain);
            r = new Rectangle(r.x + in.left, r.y + in.top, r.width - in.left - in.right, r.height - in.top - in.bottom);
        }
        return new JvRectangle(r.x, r.y, r.width, r.height);
    }

    ////////////////////////////////////////////////////////////////////
    //// Errors

    public static void handleException(Throwable t) {
        handleException(null, t, null);
    }

    /**
     * Logs the error (user errors and aborts are not logged) and shows its message; listener hears
     * the button the user closed the message with. An abort shows nothing.
     */
    public static void handleException(String title, Throwable t, IMsgDlgListener listener) {
        if (t == null || t instanceof EAbort || t.getCause() instanceof EAbort)
            return;
        if (!(t instanceof EUserException))
            LOG.error(t);
        if (GraphicsEnvironment.isHeadless())
            return;
        String caption = title != null ? title
                : t instanceof EUserException ? CFG.getLang().Common.Warning.getText() : CFG.getLang().Common.Error.getText();
        MsgDlg.showError(caption, JvUtils.getErrorMessage(t), listener);
    }

    ////////////////////////////////////////////////////////////////////
    //// End of the process

    public static void terminate() {
        terminate(false);
    }

    /**
     * Finalizes the application, the access points and the plugins, saves the config and ends the process;
     * with restart the same java command is started again first, and this process closes its
     * windows and ends with it (the new one writes to this one's output, which may be a pipe that
     * closes when this process ends).
     */
    public static synchronized void terminate(boolean restart) {
        if (terminating)
            return;
        terminating = true;
        try {
            if (currentApp != null)
                currentApp.finalizeApp();
            for (AptContainer apt : getAptContainers())
                apt.free();
            PluginManager.unloadPlugins();
            COMPortManager.closeAll();
            CFG.Config.saveToFile();
        } catch (Throwable t) {
            LOG.error(t);
        }
        Process restarted = null;
        if (restart) {
            try {
                restarted = new ProcessBuilder(getRestartCommand()).inheritIO().start();
            } catch (Throwable t) {
                LOG.error(t);
            }
        }
        hr.free();
        int exitCode = 0;
        if (restarted != null) {
            for (Window w : Window.getWindows())
                w.dispose();
            try {
                exitCode = restarted.waitFor();
            } catch (InterruptedException e) {
                LOG.error(e);
            }
        }
        System.exit(exitCode);
    }

    /** True once terminate began: what this process still does in the background stops. */
    public static boolean isTerminating() {
        return terminating;
    }

    /** The java command that started this process: same JVM, options, class path and arguments. */
    static List<String> getRestartCommand() {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(Application.class.getName());
        for (String a : launchArgs)
            cmd.add(a);
        return cmd;
    }
}
