/*
 * Hosts the emulator's Swing interface as an applet: the machine view with a control row, and a
 * setup card, both held in one card panel. It also drives a separate emulation thread. init builds
 * the interface on the event thread and then starts a thread that loads the program catalog. start
 * loads ROM images into the shared MemoryBus and launches a thread named "coco" that runs its
 * loop. powerUp stops that thread, clears memory and calls start again. Control events are turned
 * into field writes on the MemoryBus, and setDetached moves the card panel between the applet and
 * its own frame.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class CoCoApplet extends JApplet implements ActionListener, Runnable
{
    /**
     * Holds the thread running computer.runLoop. run() compares against it to tell the emulation
     * thread from the catalog thread that init starts.
     */
    private Thread emulationThread;
    JButton setupButton;
    private JButton resetButton;
    private JButton powerButton;
    MemoryBus computer;
    /**
     * Guards start so the ROMs load and a thread launches only once, until stopEmulation or
     * powerUp clears it.
     */
    private boolean started;
    JCheckBox soundCheckBox;
    MainPanel programPanel;
    private JToggleButton pauseButton;
    JPanel cardPanel;
    private JComboBox videoModeBox;
    private JComboBox joystickBox;
    private JLabel joystickLabel;
    boolean autoStart;
    /**
     * This flag and extBasicEnabled are read by start to choose which ROM images to load, and
     * powerUp sets both from its argument.
     */
    private boolean diskBasicEnabled;
    private boolean extBasicEnabled;
    static String defaultDiskImage;
    /**
     * Set the first time Disk Basic starts, so the default disk is inserted only once per applet,
     * even across power cycles.
     */
    boolean diskImageLoaded;
    private FullScreenManager fullScreenManager;
    int fullScreenMode;
    Desktop desktop;
    /**
     * Non-null only while the card panel sits in its own frame. setDetached(false) relies on it
     * and then clears it.
     */
    public JFrame detachedFrame;
    private static Random random;
    
    public static void main(String[] args)
    {
        // Hands startup to MochaLauncher on the Swing event thread.
        SwingUtilities.invokeLater(new MochaLauncher());
    }
    
    /**
     * Defaults to Extended Basic without Disk Basic. Full screen defaults to 800x600 (mode 2).
     */
    public CoCoApplet()
    {
        super();
        autoStart = true;
        diskBasicEnabled = false;
        extBasicEnabled = true;
        fullScreenMode = 2;
    }
    
    public final void toggleFullScreen()
    {
        if(fullScreenManager != null)
        {
            fullScreenManager.toggleFullScreen(fullScreenMode);
        }
    }
    
    /**
     * Moves cardPanel between the applet's content pane and a new frame that cannot be resized.
     * The panel is removed from its current parent before it is added to the other one, and
     * invalidate and validate wrap each change so both layouts recompute. Detaching expects the
     * panel to be in the applet, and reattaching expects detachedFrame to be set.
     */
    public final void setDetached(boolean detach)
    {
        if(detach)
        {
            getContentPane().invalidate();
            getContentPane().remove(cardPanel);
            getContentPane().validate();
            detachedFrame = new JFrame("Mocha");
            // The frame gets its own selection glass pane, as the applet's root pane does in
            // buildInterface.
            SelectionRectangle rectangle = new SelectionRectangle();
            detachedFrame.getRootPane().setGlassPane(rectangle);
            detachedFrame.getContentPane().add(cardPanel, "Center");
            detachedFrame.addWindowListener(new MainWindowListener(this));
            detachedFrame.setResizable(false);
            // pack sizes the frame from the panel's 640x524 preferred size, and the frame keeps
            // that size because it is not resizable.
            detachedFrame.pack();
            detachedFrame.setVisible(true);
        }
        else
        {
            detachedFrame.getContentPane().invalidate();
            detachedFrame.getContentPane().remove(cardPanel);
            detachedFrame.getContentPane().validate();
            // The panel was taken out first, so disposing the frame leaves it free to go back into
            // the applet.
            detachedFrame.dispose();
            getContentPane().invalidate();
            getContentPane().add(cardPanel, "Center");
            getContentPane().validate();
            detachedFrame = null;
        }
        repaint();
    }
    
    public Dimension getPreferredSize()
    {
        // Matches the preferred size given to cardPanel.
        return new Dimension(640, 524);
    }

    /**
     * Builds the interface on the event dispatch thread, waiting for it when called from
     * elsewhere. Exceptions from invokeAndWait are dropped, so the thread below starts either way.
     */
    public void init()
    {
        if(SwingUtilities.isEventDispatchThread())
        {
            buildInterface();
        }
        else
        {
            try
            {
                SwingUtilities.invokeAndWait(new BuildInterfaceTask(this));
            }
            catch(Exception ex)
            {
            }
        }
        // This thread is not emulationThread, so run() sends it to programPanel.loadCatalog
        // instead of the emulator loop.
        new Thread(this).start();
    }

    /**
     * Sets up the look and feel, optional desktop browsing, audio and full screen. It then lays
     * out the machine view above a row of controls and adds that row and the setup panel as the
     * cards "coco" and "pgm". When an optional feature fails, its field stays null and the
     * matching control is disabled or reported unavailable.
     */
    void buildInterface()
    {
        getRootPane().setGlassPane(new SelectionRectangle());
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        }
        catch (Exception ex)
        {
        }
        boolean napkinInstalled = false;
        boolean substanceInstalled = false;
        try
        {
            // desktop stays null when browsing is unsupported. Both Exceptions and Errors are
            // caught, so a missing desktop integration does not stop the build.
            if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            {
                desktop = Desktop.getDesktop();
            }
        }
        catch(Exception ex)
        {
        }
        catch(Error error)
        {
        }
        // Two optional look-and-feel classes are registered only when they are absent from the
        // installed list. Class.forName first checks that each class can be found, and
        // installLookAndFeel runs only when that succeeds.
        UIManager.LookAndFeelInfo[] info = UIManager.getInstalledLookAndFeels();
        for(int ii = 0; ii < info.length; ii++)
        {
            UIManager.LookAndFeelInfo lafInfo = info[ii];
            if(lafInfo.getName().equals("Napkin"))
            {
                napkinInstalled = true;
            }
            if(lafInfo.getName().equals("Substance"))
            {
                substanceInstalled = true;
            }
        }
        if(!napkinInstalled)
        {
            try
            {
                Class.forName("net.sourceforge.napkinlaf.NapkinLookAndFeel");
                UIManager.installLookAndFeel("Napkin", "net.sourceforge.napkinlaf.NapkinLookAndFeel");
            }
            catch (Exception ex)
            {
            }
            catch (Error error)
            {
            }
        }
        if(!substanceInstalled)
        {
            try
            {
                Class.forName("org.jvnet.substance.SubstanceLookAndFeel");
                UIManager.installLookAndFeel("Substance", "org.jvnet.substance.SubstanceLookAndFeel");
            }
            catch (Exception ex)
            {
            }
            catch (Error error)
            {
            }
        }
        System.out.println("Mocha Color Computer 2 Emulator");
        System.out.println("Version 1.36 - 01/30/2013");
        // audio stays null if the sound line cannot open. The MemoryBus then receives null and the
        // Sound box is disabled.
        AudioOutput audio = null;
        try
        {
            audio = new AudioOutput();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        // If full-screen support cannot link, the manager stays null. toggleFullScreen then does
        // nothing and the panel reports full screen as unavailable.
        try
        {
            fullScreenManager = new FullScreenManager(this);
        }
        catch (NoClassDefFoundError noclassdef)
        {
            fullScreenManager = null;
        }
        catch (NoSuchMethodError nosuchmethod)
        {
            fullScreenManager = null;
        }
        getContentPane().setLayout(new BorderLayout());
        cardPanel = new JPanel(new CardLayout());
        cardPanel.setPreferredSize(new Dimension(640, 524));
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // The MemoryBus is itself a component. It spans all nine columns of row 0, above the
        // controls in row 1.
        computer = new MemoryBus(audio, this);
        new GridBagHelper(computer).setPosition(0, 0).setGridWidth(9).addTo(mainPanel);
        setupButton = new JButton("Setup");
        new GridBagHelper(setupButton).setPosition(0, 1).setWeight(0, 1).setInsets(0, 3, 0, 0).addTo(mainPanel);
        setupButton.addActionListener(this);
        setupButton.setEnabled(false);
        // A check box acts as the pause toggle, and its events reach togglePause(false).
        pauseButton = new JCheckBox("Pause");
        GridBagHelper helper = new GridBagHelper(pauseButton).setPosition(1, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.addTo(mainPanel);
        pauseButton.addActionListener(this);
        resetButton = new JButton("Reset");
        helper = new GridBagHelper(resetButton).setPosition(2, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.addTo(mainPanel);
        resetButton.addActionListener(this);
        powerButton = new JButton("Power");
        helper = new GridBagHelper(powerButton).setPosition(3, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.addTo(mainPanel);
        powerButton.addActionListener(this);
        helper = new GridBagHelper(new JLabel("Video:")).setPosition(4, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.setInsets(0, 5, 0, 2).addTo(mainPanel);
        String[] videoModes = {
            "Basic R/B",
            "Comp R/B",
            "Basic B/R",
            "Comp B/R",
            "Off"
        };
        videoModeBox = new JComboBox(videoModes);
        videoModeBox.addActionListener(this);
        // The listener is attached first, so this selection fires actionPerformed and the machine
        // starts in Comp R/B, with colorSet 0 and colorMode 2.
        videoModeBox.setSelectedIndex(1);
        helper = new GridBagHelper(videoModeBox).setPosition(5, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.addTo(mainPanel);
        soundCheckBox = new JCheckBox("Sound", false);
        soundCheckBox.setEnabled(audio != null);
        soundCheckBox.addActionListener(this);
        helper = new GridBagHelper(soundCheckBox).setPosition(6, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.addTo(mainPanel);
        joystickLabel = new JLabel("Joystick:");
        // Weight 1 lets this column take the spare width, and the east anchor pushes the label
        // against the joystick box.
        helper = new GridBagHelper(joystickLabel).setPosition(7, 1).setWeight(1, 0);
        helper.anchor = GridBagConstraints.EAST;
        helper.setInsets(0, 0, 0, 2).addTo(mainPanel);
        String[] joystickModes = {
            "Mouse Left",
            "Mouse Right",
            "Key Left",
            "Key Right",
            "Dual Key L",
            "Dual Key R"
        };
        // No index is selected here, so no event fires and the MemoryBus keeps its own joystick
        // fields until the user picks a mode.
        joystickBox = new JComboBox(joystickModes);
        joystickBox.addActionListener(this);
        helper = new GridBagHelper(joystickBox).setPosition(8, 1);
        helper.anchor = GridBagConstraints.WEST;
        helper.setInsets(0, 0, 0, 3).addTo(mainPanel);
        // The control row is wrapped in a ShrinkFontLayout as the "coco" card, which CardLayout
        // shows first because it was added first.
        cardPanel.add("coco", new ShrinkFontLayout(mainPanel));
        // The setup panel is told whether sound and full screen can be offered.
        programPanel = new MainPanel(this, audio != null, fullScreenManager != null && fullScreenManager.isFullScreenAvailable());
        cardPanel.add("pgm", programPanel);
        getContentPane().add(cardPanel, "Center");
    }

    /**
     * Only acts when the mode is not "Off" (index 4). The phase is 0 or 1. The sign bit is masked
     * so % 2 cannot be negative. The selected entry then always names the new phase: Basic entries
     * when colorMode is 1, Comp entries otherwise.
     */
    public final void randomizeVideoMode()
    {
        if(videoModeBox.getSelectedIndex() < 4)
        {
            // The setSelectedIndex calls below fire actionPerformed, which writes back the same
            // colorSet and colorMode and refreshes the display.
            computer.colorSet = (random.nextInt() & 0x7FFFFFFF) % 2;
            if(computer.colorMode == 1)
            {
                if(computer.colorSet == 1)
                {
                    videoModeBox.setSelectedIndex(2);
                }
                else
                {
                    videoModeBox.setSelectedIndex(0);
                }
            }
            else if(computer.colorSet == 1)
            {
                videoModeBox.setSelectedIndex(3);
            }
            else
            {
                videoModeBox.setSelectedIndex(1);
            }
        }
    }

    /**
     * basicType is the ROM level. Any value above 0 adds Extended Basic, and exactly 2 adds
     * Disk Basic. Emulation is stopped before all 65536 bytes and tags are cleared. start() then
     * reloads the ROMs because started is false again.
     */
    public final void powerUp(int basicType)
    {
        computer.closeTapeWriter();
        computer.initialized = false;
        computer.romBanks = null;
        started = false;
        // Timing goes back to 18200, 54500 and 50 only if the advanced settings are untouched, so
        // user-tuned values survive a power cycle.
        if(programPanel.advancedPanel.isUnchanged())
        {
            computer.irqCycles = 18200;
            computer.cycleLimit = 54500;
            computer.frameDelay = 50;
        }
        // Runs before memory is cleared, so the emulation thread has been joined before mem and
        // highRam are zeroed.
        stopEmulation();
        extBasicEnabled = basicType > 0;
        diskBasicEnabled = basicType == 2;
        computer.basicType = basicType;
        computer.mode64K = false;
        for(int ii = 0; ii < 65536; ii++)
        {
            computer.mem[ii] = 0;
            computer.highRam[ii] = 0;
        }
        // Cleared so the fresh run starts unpaused.
        computer.haltRequested = false;
        start();
    }

    /**
     * With invoke true, clicks the pause box so that its checkmark and the halt stay in step. The
     * click fires actionPerformed, which calls back here with false. With false, it flips the halt
     * request and glassPaneSticky together, based on the current haltRequested.
     */
    public final void togglePause(boolean invoke)
    {
        if(invoke)
        {
            pauseButton.doClick();
        }
        else if(!computer.haltRequested)
        {
            computer.requestHalt(true);
            computer.glassPaneSticky = true;
        }
        else
        {
            computer.requestHalt(false);
            computer.glassPaneSticky = false;
        }
    }
    
    /**
     * Dispatches by event source. Every branch ends by returning focus to the machine view so that
     * keystrokes reach the emulator.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();
        if(source == powerButton)
        {
            // Power keeps the current ROM level and picks a random colour phase after restarting.
            powerUp(computer.basicType);
            randomizeVideoMode();
        }
        else if(source == resetButton)
        {
            // Reset picks a new phase and closes tape output before a soft reset, without stopping
            // the thread or clearing memory.
            randomizeVideoMode();
            computer.closeTapeWriter();
            computer.softReset();
        }
        else if(source == pauseButton)
        {
            togglePause(false);
        }
        else if(source == joystickBox)
        {
            String item = (String)joystickBox.getSelectedItem();
            if(item.equals("Mouse Right"))
            {
                // Mouse modes leave twoJoysticks as it was. Left uses port 0 and right uses
                // port 2.
                computer.keyboardJoystick = false;
                computer.axisX = 2;
                computer.axisY = 3;
            }
            else if(item.equals("Mouse Left"))
            {
                computer.keyboardJoystick = false;
                computer.axisX = 0;
                computer.axisY = 1;
            }
            else if(item.equals("Key Left"))
            {
                // Keyboard modes set only axisX, plus joyPort 0 for left or 1 for right. The Dual
                // modes differ only in setting twoJoysticks to true.
                computer.axisX = 0;
                computer.joyPort = 0;
                computer.keyboardJoystick = true;
                computer.twoJoysticks = false;
            }
            else if(item.equals("Key Right"))
            {
                computer.axisX = 2;
                computer.joyPort = 1;
                computer.keyboardJoystick = true;
                computer.twoJoysticks = false;
            }
            else if(item.equals("Dual Key L"))
            {
                computer.axisX = 0;
                computer.joyPort = 0;
                computer.keyboardJoystick = true;
                computer.twoJoysticks = true;
            }
            else if(item.equals("Dual Key R"))
            {
                computer.axisX = 2;
                computer.joyPort = 1;
                computer.keyboardJoystick = true;
                computer.twoJoysticks = true;
            }
        }
        else if(source == setupButton)
        {
            // Setup copies the live ROM level and timing values into the setup panel, halts
            // emulation and then flips to the "pgm" card.
            programPanel.romComboBox.setSelectedIndex(computer.basicType);
            programPanel.romIndex = computer.basicType;
            computer.requestHalt(true);
            programPanel.advancedPanel.setSliderValues(computer.cycleLimit, computer.frameDelay, computer.irqCycles);
            ((CardLayout)cardPanel.getLayout()).show(cardPanel, "pgm");
        }
        else if(source == videoModeBox)
        {
            // "Off" sets only colorMode 0 and leaves colorSet for the next mode chosen. The other
            // entries set both fields, and refresh follows every branch.
            String item = (String)videoModeBox.getSelectedItem();
            if(item.equals("Off"))
            {
                computer.colorMode = 0;
            }
            else if(item.equals("Basic R/B"))
            {
                computer.colorSet = 0;
                computer.colorMode = 1;
            }
            else if(item.equals("Basic B/R"))
            {
                computer.colorSet = 1;
                computer.colorMode = 1;
            }
            else if(item.equals("Comp R/B"))
            {
                computer.colorSet = 0;
                computer.colorMode = 2;
            }
            else if(item.equals("Comp B/R"))
            {
                computer.colorSet = 1;
                computer.colorMode = 2;
            }
            computer.refresh();
        }
        else if(source == soundCheckBox)
        {
            computer.setSoundEnabled(soundCheckBox.isSelected());
        }
        computer.requestFocus();
    }

    /**
     * Steps to the next entry and wraps past the last one. With five entries, index 4 ("Off") goes
     * to 0. The new selection is applied through actionPerformed.
     */
    public final void cycleVideoMode()
    {
        int index = videoModeBox.getSelectedIndex() + 1;
        if(index > videoModeBox.getItemCount() - 1)
        {
            index = 0;
        }
        videoModeBox.setSelectedIndex(index);
    }
    
    /**
     * Wraps the same way over the six joystick entries, so index 5 goes back to 0. The change
     * reaches actionPerformed like a user choice.
     */
    public final void cycleJoystick()
    {
        int index = joystickBox.getSelectedIndex() + 1;
        if(index > joystickBox.getItemCount() - 1)
        {
            index = 0;
        }
        joystickBox.setSelectedIndex(index);
    }
    
    /**
     * Applet start hook, also called by powerUp. It loads the base ROM, then the Extended and Disk
     * Basic images as enabled, each at the offset passed to loadResource, and launches the
     * emulation thread. While started is true it does nothing, so repeated calls never launch a
     * second thread.
     */
    public void start()
    {
        if(!started)
        {
            computer.requestFocus();
            started = true;
            computer.loadResource(40960, "basic.gif");
            if(extBasicEnabled)
            {
                computer.loadResource(32768, "extbasic.gif");
            }
            if(diskBasicEnabled)
            {
                computer.loadResource(49152, "dskbasic.gif");
                if(!diskImageLoaded)
                {
                    diskImageLoaded = true;
                    computer.diskController.loadDisk(CoCoApplet.defaultDiskImage);
                }
            }
            // Set before the thread starts, so a stop that comes first is not undone by it.
            computer.running = true;
            emulationThread = new Thread(this, "coco");
            emulationThread.start();
        }
    }

    public void destroy()
    {
        stopEmulation();
    }

    /**
     * Clears running so runLoop can end and releases any pending halt, then waits for the thread.
     * The join is skipped when this runs on the emulation thread itself, because that thread would
     * otherwise wait on itself forever. Queued audio is flushed last, once no more samples are
     * being written.
     */
    private void stopEmulation()
    {
        computer.closeTapeWriter();
        computer.running = false;
        started = false;
        if(computer.haltRequested)
        {
            computer.requestHalt(false);
        }
        if(Thread.currentThread() != emulationThread && emulationThread != null && emulationThread.isAlive())
        {
            try
            {
                emulationThread.join();
            }
            catch(InterruptedException ex)
            {
            }
        }
        if(computer.audio != null)
        {
            computer.audio.flushLine();
        }
    }

    /**
     * Body shared by two threads. The one stored in emulationThread runs the emulator loop, and
     * any other thread, such as the one from init, loads the setup panel's catalog.
     */
    public void run()
    {
        if(Thread.currentThread() == emulationThread)
        {
            computer.runLoop();
        }
        else
        {
            programPanel.loadCatalog();
        }
    }

    static
    {
        // This is the image that start inserts the first time Disk Basic runs.
        CoCoApplet.defaultDiskImage = "donut.cdsk";
        CoCoApplet.random = new Random();
    }
}
