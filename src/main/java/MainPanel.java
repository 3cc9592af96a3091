/*
 * Builds the emulator's tabbed control panel and routes its buttons, checkboxes and table events
 * to the applet's computer. The constructor lays out the cassette, BIN, disk and snapshot tables,
 * then the configuration, advanced, help and about tabs, and registers this panel as listener for
 * most controls. Configuration edits stay pending: itemStateChanged enables Accept while a control
 * differs from the applied state, and actionPerformed either applies those differences or resets
 * the controls before running the event's own action. Snapshot rows are serialized to and from
 * files through a class-filtering reader. Catalog loading blocks on this object's monitor until
 * markListLoaded and markCatalogLoaded have both been called.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class MainPanel extends JPanel implements ActionListener, ItemListener
{
  /**
   * Owning applet; its computer receives the emulator actions, and showEmulator switches its
   * cardPanel back to the emulator card.
   */
  CoCoApplet applet;

  private JButton cancelButton, rewindButton, snapshotButton, saveSnapshotButton,
                  loadSnapshotButton, loadDiskButton, saveDiskButton, 
		  loadBinButton, mountLocalButton;
  /**
   * populateModel can fill any of these from catalog categories and treats cassetteModel
   * specially; snapshotModel.rows is the list the snapshot Save and Load buttons serialize.
   */
  ProgramTableModel cassetteModel, binModel, diskModel, snapshotModel;
  private JButton acceptButton;
  JCheckBox joystickCheckBox, undockCheckBox, audioCheckBox;
  private JRadioButton radio800x600, playfieldOnlyRadio, borderPlayfieldRadio;
  JComboBox romComboBox;
  /**
   * ROM currently powered up, as a romComboBox position: 0 Color Basic, 1 Extended, 2 Disk. It
   * starts at 1 to match the combo's initial selection and changes only when Accept applies a new
   * choice or mountDisk switches to 2.
   */
  int romIndex = 1;

  /**
   * Timestamp put in the description column of each new snapshot row, with a 12-hour clock and an
   * AM/PM marker.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat(
    "yyyy-MM-dd hh:mm:ss a");

  /**
   * Applied undock state, compared with undockCheckBox to decide whether Accept must call
   * setDetached.
   */
  boolean undocked = false;

  Settings advancedPanel;

  XmlDocument catalog;
  /**
   * Written only inside the synchronized mark methods and read by loadCatalog while it holds the
   * same monitor.
   */
  private boolean listLoaded, catalogLoaded;

  /**
   * Labels for a cassette program's numeric type, indexed by the type child's intValue in
   * populateModel, so type 1 shows as EXT BASIC.
   */
  private static String[] romNames = { "BASIC", "EXT BASIC", "FILE", "ML" };

  /**
   * The only class names a snapshot stream may contain: the rows list, each row's Object array,
   * strings, byte arrays and ProgramObject cells. This covers the cell types addSnapshot puts in a
   * row.
   */
  private static final String[] snapshotClasses = {
    "java.util.ArrayList", "[Ljava.lang.Object;", "java.lang.String", "[B",
    ProgramObject.class.getName() };

  /**
   * Returns an ObjectInputStream whose resolveClass accepts only the names in snapshotClasses. Any
   * other class descriptor makes readObject fail with InvalidClassException before that class is
   * resolved.
   */
  private static ObjectInputStream openSnapshot(InputStream in) throws IOException
  {
    return new ObjectInputStream(in)
    {
      protected Class resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
      {
        // Names are matched exactly, so an Object array must appear in its JVM bracket form as
        // listed.
        for (int i = 0; i < snapshotClasses.length; ++i)
          if (snapshotClasses[i].equals(desc.getName()))
            return super.resolveClass(desc);
        throw new InvalidClassException(desc.getName(),
          "unexpected class in snapshot file");
      }
    };
  }

  /**
   * audioEnabled decides whether the audio checkbox can be toggled and screenModesEnabled whether
   * the three full-screen radios can; Accept starts disabled until a change is pending.
   */
  public MainPanel(CoCoApplet applet, boolean audioEnabled,
                   boolean screenModesEnabled)
  {
    super(new BorderLayout());

    this.applet = applet;

    // cassette panel

    String[] columns = { "Program", "Type", "Description" };
    cassetteModel = new ProgramTableModel(columns);

    ProgramTable table = new ProgramTable(cassetteModel, this, applet);
    table.setColumnWidths(new int[]{110, 70, 400});
    JScrollPane cassetteScrollPane = table.createScrollPane(10, 10);

    JPanel mainPanel = new JPanel(new GridBagLayout());
    JPanel environmentPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    environmentPanel.setBorder(BorderFactory.createTitledBorder("Environment"));
    environmentPanel.add(new JLabel("ROM:"));

    romComboBox = new JComboBox();
    romComboBox.addItem("Color Basic");
    romComboBox.addItem("Extended Color Basic");
    romComboBox.addItem("Disk Basic");
    romComboBox.setSelectedIndex(1); // extended color basic
    romComboBox.addItemListener(this);
    environmentPanel.add(romComboBox);

    GridBagHelper constraints;

    // Row 0 of the Config tab grid; weightx 1 with HORIZONTAL fill stretches the group across the
    // tab's width.
    constraints = new GridBagHelper(environmentPanel).setPosition(0, 0).setWeight(1, 0);
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.setInsets(5, 5, 0, 5).addTo(mainPanel);

    JPanel configurationPanel = new JPanel(new GridBagLayout());
    configurationPanel.setBorder(BorderFactory.createTitledBorder(
      "Configuration"));

    joystickCheckBox = new JCheckBox("Bounded-Mouse Joystick Emulation");
    // Each checkbox spans the three columns used by the full-screen radio row below.
    constraints = new GridBagHelper(joystickCheckBox).setPosition(0, 0).setGridWidth(3).setWeight(1, 0);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.addTo(configurationPanel);
    joystickCheckBox.addItemListener(this);

    undockCheckBox = new JCheckBox("Undock Applet From Browser");
    constraints = new GridBagHelper(undockCheckBox).setPosition(0, 1).setGridWidth(3);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.addTo(configurationPanel);
    undockCheckBox.addItemListener(this);

    audioCheckBox = new JCheckBox("High Quality Audio");
    constraints = new GridBagHelper(audioCheckBox).setPosition(0, 2).setGridWidth(3);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.addTo(configurationPanel);
    audioCheckBox.setEnabled(audioEnabled);
    audioCheckBox.addItemListener(this);

    JLabel fsxLabel = new JLabel("Full-Screen Exclusive Mode: Java 1.4+ and Signed Applet Required");
    constraints = new GridBagHelper(fsxLabel).setPosition(0, 3).setGridWidth(3);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.setInsets(15, 5, 5, 0).addTo(configurationPanel);

    radio800x600 = new JRadioButton("800x600", true);
    constraints = new GridBagHelper(radio800x600).setPosition(0, 4);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.addTo(configurationPanel);
    radio800x600.setEnabled(false);

    borderPlayfieldRadio = new JRadioButton("Border + Playfield", false);
    constraints = new GridBagHelper(borderPlayfieldRadio).setPosition(1, 4);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.addTo(configurationPanel);
    borderPlayfieldRadio.setEnabled(false);

    playfieldOnlyRadio = new JRadioButton("Playfield Only", false);
    constraints = new GridBagHelper(playfieldOnlyRadio).setPosition(2, 4);
    constraints.anchor = GridBagConstraints.WEST;
    constraints.addTo(configurationPanel);
    playfieldOnlyRadio.setEnabled(false);

    // The group allows only one selected radio at a time; 800x600 starts selected.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(radio800x600);
    buttonGroup.add(borderPlayfieldRadio);
    buttonGroup.add(playfieldOnlyRadio);

    JLabel fsxHint = new JLabel("Press F12 from CoCo screen to toggle full-screen mode.");
    constraints = new GridBagHelper(fsxHint).setPosition(0, 5).setGridWidth(3);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.setInsets(5, 5, 5, 0).addTo(configurationPanel);

    constraints = new GridBagHelper(configurationPanel).setPosition(0, 1).setWeight(1, 0);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.setInsets(5, 5, 0, 5).addTo(mainPanel);

    // Preselects the installed look and feel whose class is the platform's system one, keeping
    // index 0 if none matches. The listener is attached only after the tabs exist, so this initial
    // selection triggers no look-and-feel change.
    JComboBox lafComboBox = new JComboBox();
    UIManager.LookAndFeelInfo[] lFs = UIManager.getInstalledLookAndFeels();
    String currentLF = UIManager.getSystemLookAndFeelClassName();
    int defaultIndex = 0;
    for (int i = 0; i < lFs.length; ++i)
    {
      lafComboBox.addItem(lFs[i].getName());
      if (lFs[i].getClassName().equals(currentLF))
        defaultIndex = i;
    }
    lafComboBox.setSelectedIndex(defaultIndex);

    JPanel lookFeelPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    lookFeelPanel.setBorder(BorderFactory.createTitledBorder("Interface"));
    lookFeelPanel.add(new JLabel("Java Look and Feel:"));
    lookFeelPanel.add(lafComboBox);

    constraints = new GridBagHelper(lookFeelPanel).setPosition(0, 2).setWeight(1, 0);
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.setInsets(5, 5, 0, 5).addTo(mainPanel);

    // These calls decide the radios' final enabled state, replacing the setEnabled(false) calls
    // made while building them.
    borderPlayfieldRadio.setEnabled(screenModesEnabled);
    radio800x600.setEnabled(screenModesEnabled);
    playfieldOnlyRadio.setEnabled(screenModesEnabled);
    radio800x600.addItemListener(this);
    playfieldOnlyRadio.addItemListener(this);
    borderPlayfieldRadio.addItemListener(this);

    acceptButton = new JButton("Accept Changes");
    // weighty 1 gives this row all spare vertical space, and SOUTH anchoring keeps the button at
    // the bottom of the Config tab.
    constraints = new GridBagHelper(acceptButton).setPosition(0, 3).setWeight(0, 1);
    constraints.anchor = GridBagConstraints.SOUTH;
    constraints.setInsets(0, 0, 10, 0).addTo(mainPanel);
    acceptButton.setEnabled(false);
    acceptButton.addActionListener(this);

    JPanel cassettePanel = new JPanel(new BorderLayout());
    cassettePanel.add(cassetteScrollPane, BorderLayout.CENTER);

    rewindButton = new JButton("Rewind Cassette");
    JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 0));
    bottomPanel.add(rewindButton);

    mountLocalButton = new JButton("Mount Local");
    bottomPanel.add(mountLocalButton);
    mountLocalButton.addActionListener(this);

    cassettePanel.add(bottomPanel, BorderLayout.SOUTH);

    JTabbedPane tabs = new JTabbedPane();
    tabs.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    tabs.add("Cassette", cassettePanel);
    add(tabs, BorderLayout.CENTER);

    cancelButton = new JButton("Cancel");
    JPanel controlsPanel = new JPanel(new FlowLayout());
    controlsPanel.add(cancelButton);
    add(controlsPanel, BorderLayout.SOUTH);

    cancelButton.addActionListener(this);
    rewindButton.addActionListener(this);

    // bin panel

    JPanel activePanel = new JPanel(new BorderLayout());
    columns = new String[] { "Program", "Description" };
    binModel = new ProgramTableModel(columns);

    table = new ProgramTable(binModel, this, applet);
    // The same widths array is reused for the disk table.
    int[] columnWidths = { 110, 470 };
    table.setColumnWidths(columnWidths);
    activePanel.add(table.createScrollPane(10, 10), BorderLayout.CENTER);

    bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 0));

    loadBinButton = new JButton("Load");
    bottomPanel.add(loadBinButton);
    loadBinButton.addActionListener(this);

    activePanel.add(bottomPanel, BorderLayout.SOUTH);
    tabs.add("BIN", activePanel);

    // disk panel

    activePanel = new JPanel(new BorderLayout());
    columns = new String[] { "Disk", "Description" };
    diskModel = new ProgramTableModel(columns);

    table = new ProgramTable(diskModel, this, applet);
    table.setColumnWidths(columnWidths);
    activePanel.add(table.createScrollPane(10, 10), BorderLayout.CENTER);

    bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 0));

    loadDiskButton = new JButton("Load");
    bottomPanel.add(loadDiskButton);
    loadDiskButton.addActionListener(this);
    
    saveDiskButton = new JButton("Save");
    bottomPanel.add(saveDiskButton);
    saveDiskButton.addActionListener(this);

    activePanel.add(bottomPanel, BorderLayout.SOUTH);
    tabs.add("Disk", activePanel);

    // snapshots panel

    activePanel = new JPanel(new BorderLayout());
    columns = new String[] { "Action", "Action", "Size", "Description" };

    // Snapshot rows report to a ProgramActionListener instead of to this panel.
    ProgramActionListener listener = new ProgramActionListener(this, applet);
    ProgramTable snapshotTable = new ProgramTable(snapshotModel = 
      new ProgramTableModel(columns), listener, applet);
    // Makes only the fourth column, the description, editable in place; edits are kept in the rows
    // that Save writes out.
    snapshotModel.editableColumns.add(new Integer(3));
    snapshotTable.setColumnWidths(new int[] { 100, 100, 60, 280 });

    JLabel hintLabel = new JLabel(
      "Press F8 From Emulation To Take Snapshot - F9 Loads Last Saved Snapshot");
    hintLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 0));
    activePanel.add(hintLabel, BorderLayout.NORTH);
    activePanel.add(snapshotTable.createScrollPane(2, 10), BorderLayout.CENTER);
  
    bottomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 0));

    snapshotButton = new JButton("Take Snapshot");
    bottomPanel.add(snapshotButton);

    saveSnapshotButton = new JButton("Save");
    bottomPanel.add(saveSnapshotButton);
    saveSnapshotButton.addActionListener(this);

    loadSnapshotButton = new JButton("Load");
    bottomPanel.add(loadSnapshotButton);
    loadSnapshotButton.addActionListener(this);

    snapshotButton.addActionListener(this);
    activePanel.add(bottomPanel, BorderLayout.SOUTH);
    tabs.add("Snapshots", activePanel);

    // configuration

    lafComboBox.addActionListener(new LookAndFeelListener(this, lafComboBox));
    tabs.add("Config", mainPanel);

    // help/advanced/about

    JEditorPane help = new JEditorPane();
    help.setEditable(false);
    URL url;
    // If help.html is missing or fails to load, the Help tab shows an empty pane.
    if ((url = MainPanel.class.getResource("help.html")) != null)
    {
      try { help.setPage(url); } catch (IOException ioe) {}
    }

    JScrollPane helpPanel = new JScrollPane(help);
    helpPanel.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

    JPanel spacedPanel = new JPanel(new BorderLayout());
    spacedPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    spacedPanel.add(helpPanel, BorderLayout.CENTER);

    tabs.add("Advanced", advancedPanel = new Settings(applet.computer));
    tabs.add("Help", spacedPanel);
    tabs.add("About", new AboutPanel());
  }

  /**
   * Accept is enabled only while some control differs from the applied state.
   * applet.fullScreenMode: 2 is 800x600, 0 is Playfield Only, 1 is Border + Playfield.
   */
  public void itemStateChanged(ItemEvent e)
  {
    // The audio checkbox is compared with computer.turbo, the flag that Accept passes on through
    // setFastMode.
    acceptButton.setEnabled(joystickCheckBox.isSelected() != applet.computer.joystickMode ||
      romComboBox.getSelectedIndex() != romIndex ||
      undockCheckBox.isSelected() != undocked ||
      audioCheckBox.isSelected() != applet.computer.turbo ||
      radio800x600.isSelected() != (applet.fullScreenMode == 2) ||
      playfieldOnlyRadio.isSelected() != (applet.fullScreenMode == 0) ||
      borderPlayfieldRadio.isSelected() != (applet.fullScreenMode == 1));
  }

  /**
   * Every event first disables Accept. The Accept button then applies pending settings, and every
   * other source restores the controls from the applied state, so pending edits are dropped when
   * the user does anything else. The branch for the specific source runs next: the three snapshot
   * branches return and leave this panel showing, and every other path ends in showEmulator.
   * Accept itself reaches the final else, where its command matches no suffix.
   */
  public void actionPerformed(ActionEvent e)
  {
    acceptButton.setEnabled(false);

    if (e.getSource() == acceptButton)
    {
      if (joystickCheckBox.isSelected() != applet.computer.joystickMode)
      {
        applet.computer.joystickMode = joystickCheckBox.isSelected();
        // The screen bounds are reset whenever joystick mode toggles, in either direction.
        applet.computer.setScreenBounds(256, 176, 128, 128);
      }

      if (romComboBox.getSelectedIndex() != romIndex)
      {
        int newIndex = romComboBox.getSelectedIndex();
        romComboBox.setSelectedIndex(newIndex);
        // romIndex is assigned before powerUp runs, so powerUp receives the new index and later
        // comparisons use it.
        applet.powerUp(romIndex = newIndex);
      }

      if (audioCheckBox.isSelected() != applet.computer.turbo)
        applet.computer.setFastMode(audioCheckBox.isSelected());

      if (undockCheckBox.isSelected() != undocked)
      {
        // setDetached receives the opposite of the old state, and then undocked flips to match it.
        applet.setDetached(!undocked);
        undocked = !undocked;
      }

      // The first selected radio in this order sets fullScreenMode to 2, 0 or 1, the encoding
      // itemStateChanged compares against; if none is selected the mode is left unchanged.
      if (radio800x600.isSelected())
        applet.fullScreenMode = 2;
      else if (playfieldOnlyRadio.isSelected())
        applet.fullScreenMode = 0;
      else if (borderPlayfieldRadio.isSelected())
        applet.fullScreenMode = 1;
    }
    else
    {
      // Item events fired while restoring rerun itemStateChanged against the applied state.
      romComboBox.setSelectedIndex(romIndex);
      joystickCheckBox.setSelected(applet.computer.joystickMode);
      audioCheckBox.setSelected(applet.computer.turbo);
      undockCheckBox.setSelected(undocked);
      radio800x600.setSelected(applet.fullScreenMode == 2);
      playfieldOnlyRadio.setSelected(applet.fullScreenMode == 0);
      borderPlayfieldRadio.setSelected(applet.fullScreenMode == 1);
    }

    if (e.getSource() == loadSnapshotButton)
    {
      String path;
      // A null path skips loading, and the branch still returns without leaving the panel.
      if ((path = applet.computer.chooseFile("snp", true, null)) != null)
      {
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try
        {
          fis = new FileInputStream(path);
          ois = openSnapshot(fis);
          // The file must hold one serialized ArrayList, as the Save branch writes it; the
          // filtering stream rejects any other classes.
          ArrayList rows = (ArrayList)ois.readObject();
          ois.close();
          fis.close();

          // The loaded list replaces the current rows entirely, so snapshots taken in this session
          // and not saved are dropped.
          snapshotModel.rows = rows;
          snapshotModel.fireTableDataChanged();
        }
        catch (Exception fnf)
        {
          // Any failure, including a rejected class or a ClassCastException from a non-list
          // object, leaves the current rows untouched.
          fnf.printStackTrace();
          try { if (fis != null) fis.close(); } catch (IOException ioe) {}
        }
      }
      return;
    }
    else if (e.getSource() == saveSnapshotButton)
    {
      String path;
      if ((path = applet.computer.chooseFile("snp", false, null)) != null)
      {
        // The extension is appended only when it is missing, so both "a" and "a.snp" end up as
        // a.snp.
        if (!path.endsWith(".snp"))
          path += ".snp";

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try
        {
          fos = new FileOutputStream(path);
          oos = new ObjectOutputStream(fos);
          oos.writeObject(snapshotModel.rows);
          oos.flush();
          oos.close();
          fos.close();
        }
        catch (IOException ioe)
        {
          ioe.printStackTrace();
          try { if (fos != null) fos.close(); } catch (IOException e2) {}
        }
      }
      return;
    }
    else if (e.getSource() == snapshotButton)
    {
      // The computer takes the snapshot itself; this branch returns so the panel stays visible.
      applet.computer.saveState();
      return;
    }
    else if (e.getSource() == cancelButton)
    {
      showEmulator();
    }
    else if (e.getSource() == rewindButton)
    {
      // Rewinding is done only by closing the computer's tape writer.
      applet.computer.closeTapeWriter();
    }
    else if (e.getSource() == loadDiskButton)
    {
      mountDisk("local.dsk");
    }
    else if (e.getSource() == saveDiskButton)
    {
      String path = applet.computer.chooseFile("dsk", false, null);
      if (path != null)
      {
        if (!path.endsWith(".dsk"))
          path += ".dsk";
        applet.computer.diskController.saveDisk(path);
      }
    }
    else if (e.getSource() == loadBinButton)
    {
      applet.computer.loadProgram("local.bin", true);
    }
    else if (e.getSource() == mountLocalButton)
    {
      // The tape writer is closed before the cassette name changes, as the .cas branch below also
      // does.
      applet.computer.closeTapeWriter();
      applet.computer.cassetteName = "local.cas";
    }
    else
    {
      // Any other source is routed by the suffix of its action command: .dsk mounts a disk, .bin
      // and .ccc load a program, and .cas selects a cassette. An unmatched suffix does nothing but
      // still returns to the emulator.
      String command = e.getActionCommand();
      if (command.endsWith("dsk"))
        mountDisk(command);
      else if (command.endsWith("bin") || command.endsWith("ccc"))
        applet.computer.loadProgram(command, true);
      else if (command.endsWith("cas"))
      {
        applet.computer.closeTapeWriter();
        applet.computer.cassetteName = command;
      }
    }

    showEmulator();
  }

  private void mountDisk(String path)
  {
    // Loads the image and, only when the load succeeds and Disk Basic is not already running,
    // records it as the default image and powers up with ROM 2. If Disk Basic is already active,
    // the disk is swapped without a restart; a failed load changes nothing.
    if (applet.computer.diskController.loadDisk(path) && romIndex != 2)
    {
      CoCoApplet.defaultDiskImage = path;
      romComboBox.setSelectedIndex(2);
      romIndex = 2;
      applet.powerUp(2);
    }
  }

  public final void loadLastSnapshot()
  {
    // addSnapshot appends, so the last row is the newest snapshot; with no rows nothing happens.
    // Column 0 holds the Run ProgramObject that carries the image.
    if (snapshotModel.getRowCount() > 0)
    {
      ProgramObject po = (ProgramObject)snapshotModel.getValueAt(
        snapshotModel.getRowCount() - 1, 0);
      applet.computer.loadState(po.image);
    }
  }

  void showEmulator()
  {
    ((CardLayout)applet.cardPanel.getLayout()).show(applet.cardPanel, "coco");
    applet.computer.refresh();

    // The emulator card is always shown and refreshed, but requestHalt(false) and focus are
    // applied only when the glass pane is not sticky.
    if (!applet.computer.glassPaneSticky)
    {
      applet.computer.requestHalt(false);
      applet.computer.requestFocus();
    }
  }

  /**
   * Blocks until both flags are set, so it must run off the event dispatch thread. There, the
   * queued CatalogLoader could never run while this thread waits.
   */
  public final void loadCatalog()
  {
    GZIPInputStream gis = null;
    try
    {
      String base = "http://www.coco-emulator.example/mocha/";
      URL url = new URL(base + "mocha.cxml");
      URLConnection connection = url.openConnection();
      // The stream is gzip-compressed, and caching is turned off so each call fetches the data
      // again.
      connection.setUseCaches(false);
      connection.setDoInput(true);
      gis = new GZIPInputStream(connection.getInputStream());
      catalog = CatalogReader.read(gis);
      gis.close();
    }
    catch (Exception e)
    {
      // On failure catalog keeps its previous value, null if never loaded, and the finally block
      // still runs.
      e.printStackTrace();
      try { if (gis != null) gis.close(); } catch (IOException ioe) {}
    }
    finally
    {
      // This is queued in finally, so the wait below runs whether or not the download succeeded.
      EventQueue.invokeLater(new CatalogLoader(this));

      // wait until both the listing and the catalog are marked loaded
      synchronized (this)
      {
        while (!listLoaded || !catalogLoaded)
        {
          // The loop guards against spurious wakeups and against the notifyAll from the first of
          // the two mark calls; interrupts are swallowed and the wait resumes.
          try { wait(); } catch (InterruptedException ie) {}
        }

        // EnableAction is queued only after both flags have been seen set.
        EventQueue.invokeLater(new EnableAction(this));
      }
    }
  }

  final synchronized void markListLoaded()
  {
    // Setting the flag and calling notifyAll under this monitor wakes a waiting loadCatalog so it
    // can recheck both flags.
    listLoaded = true;
    notifyAll();
  }

  final synchronized void markCatalogLoaded()
  {
    // Same handshake as markListLoaded, for the catalog flag.
    catalogLoaded = true;
    notifyAll();
  }

  public final void addSnapshot(byte[] image)
  {
    // The row follows the snapshot table's columns: a Run action carrying the image, a Delete
    // action with an empty payload, the image size as text, and the current time. A 65536-byte
    // image shows Size 65536.
    Object[] objects = new Object[4];
    objects[0] = new ProgramObject("Run", image);
    objects[1] = new ProgramObject("Delete", "");
    objects[2] = String.valueOf(image.length);
    objects[3] = dateFormat.format(
      new Date(System.currentTimeMillis()));
    snapshotModel.addRow(objects);
    snapshotModel.fireTableDataChanged();
  }

  static void populateModel(MainPanel mp, XmlElement root, String category,
    ProgramTableModel model)
  {
    ArrayList urls;
    XmlElement program, url;
    // Adds one row for each prog element under every child of root named by category, then fires a
    // single change event. The details column is 2 for cassettes and 1 otherwise. It holds a
    // description and URL list pair, and the list stays null when a program has no url children.
    int detailsColumn = (model == mp.cassetteModel) ? 2 : 1;
    Object[] row;
    String name, file;

    for (Enumeration e = root.children(category); e.hasMoreElements();)
    {
      for (Enumeration e2 = ((XmlElement)e.nextElement()).children("prog");
        e2.hasMoreElements();)
      {
        program = (XmlElement)e2.nextElement();
        urls = null;
        for (Enumeration e3 = program.children("url"); e3.hasMoreElements();)
        {
          if (urls == null)
            urls = new ArrayList();
          url = (XmlElement)e3.nextElement();
          urls.add("http://" + url.child("link").text);
        }

        row = new Object[model.getColumnCount()];
        name = program.child("name").text;
        file = program.child("file").text;
        row[detailsColumn] = new Object[]
          { program.child("desc").text, urls };
        // Cassette rows also get a type label in column 1, or a blank string when the program has
        // no type child.
        if (model == mp.cassetteModel)
          row[1] = program.childByName.containsKey(
            "type") ? romNames[program.child("type").intValue()] : "";
        row[0] = new ProgramObject(name, file);
        model.addRow(row);
      }
    }

    // A single notification is sent after all categories are added, not one per row.
    model.fireTableDataChanged();
  }
}
