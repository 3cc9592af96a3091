/*
 * Runs a small HTTP server in a separate JVM and points this JVM's HTTP proxy settings at it, so
 * the program's catalog fetches reach that server without changing its URLs. startServer and
 * stopServer bracket the whole class; each test calls start, which launches the program through
 * Harness and waits until the catalog has loaded and BASIC has shown OK. The tests then read the
 * three catalog tables or run their entries and watch the screen text. stop disposes the program
 * and puts back the static default disk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catalog jobs with the stand-in web server (stubs/server) serving the built samples
 * (target/stubs/www): the program keeps its own URLs, and Java's proxy settings send them to the
 * server, as the start script does.
 */
public class CatalogServerTest
{
  /**
   * Shared by every test in the class; destroyed only in stopServer.
   */
  private static Process server;
  /**
   * Kept exactly as read, trailing whitespace included, so each use trims it.
   */
  private static String port;
  private Harness h;
  private String defaultDisk; // static in CoCoApplet; kept for the other tests

  @BeforeClass
  public static void startServer() throws Exception
  {
    String www = System.getProperty("stubs.dir", "target/stubs") + "/www";
    // Starts the server from its source file with the same Java installation; stderr is inherited
    // so server errors appear in the test output.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "stubs/server/CatalogServer.java", www)
      .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    // The server's first line of output is its port.
    port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    // readLine gives null if the server exits before printing its port.
    assertNotNull("the catalog server gave no port", port);
    // These properties apply to the whole JVM, so every plain HTTP connection the program opens
    // goes through the server.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", port.trim());
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    // Cleared so later test classes in the same JVM do not send requests to a port that is about
    // to close.
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    server.destroy();
    server.waitFor();
  }

  /** Starts the program and waits for the Setup button, which comes on once the catalog is in. */
  private void start() throws Exception
  {
    // Saved before the program starts, because mounting a disk changes this static field for later
    // tests.
    defaultDisk = CoCoApplet.defaultDiskImage;
    h = Harness.start();
    // Polls every 50 ms and fails once 20 seconds have passed.
    long end = System.currentTimeMillis() + 20000;
    while (!h.button("Setup").isEnabled())
    {
      assertTrue("Setup did not come on", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    h.waitForText("OK", 10000);
  }

  @After
  public void stop() throws Exception
  {
    // h stays null when Harness.start throws, so there is nothing to stop.
    if (h != null)
      h.stop();
    CoCoApplet.defaultDiskImage = defaultDisk;
  }

  @Test
  public void catalogOverHttpFillsTheThreeTables() throws Exception
  {
    start();
    MainPanel panel = h.applet.programPanel;
    ProgramTableModel tapes = panel.cassetteModel;
    assertEquals(3, tapes.getRowCount());
    assertEquals("Tape", tapes.getValueAt(0, 0).toString());
    assertEquals("tape.cas", ((ProgramObject)tapes.getValueAt(0, 0)).file);
    assertEquals("ML", tapes.getValueAt(0, 1));
    assertEquals("", tapes.getValueAt(2, 1)); // an entry without a type
    // The Links cell is an Object[] whose element 1 holds an ArrayList of URLs, or null when the
    // entry has no links, as row 1 shows.
    ArrayList links = (ArrayList)((Object[])tapes.getValueAt(0, 2))[1];
    assertEquals("http://www.example.org/tapes/cloadm.html", links.get(0));
    assertEquals(null, ((Object[])tapes.getValueAt(1, 2))[1]);
    assertEquals(6, panel.binModel.getRowCount());
    assertEquals("hello.cbin", ((ProgramObject)panel.binModel.getValueAt(1, 0)).file);
    assertEquals(2, panel.diskModel.getRowCount());
    assertEquals("donut.cdsk", ((ProgramObject)panel.diskModel.getValueAt(0, 0)).file);
  }

  @Test
  public void catalogBinFetchedGzippedRuns() throws Exception
  {
    start();
    h.click("Setup");
    h.clickEntry("BIN", "hello.cbin");
    h.waitForText("HELLO FROM A CATALOG BIN!", 10000);
  }

  @Test
  public void firstDiskBasicStartFetchesTheDefaultDisk() throws Exception
  {
    start();
    h.click("Setup");
    // The combo box is changed through invokeAndWait so the change runs on the event thread before
    // Accept Changes is clicked.
    SwingUtilities.invokeAndWait(new Runnable() { public void run() { h.applet.programPanel.romComboBox.setSelectedIndex(2); } });
    h.click("Accept Changes");
    h.waitForText("DISK BASIC STAND-IN", 10000);
    h.waitForText("OK", 5000);
    h.type("DIR\n");
    h.waitForText("HELLO    BIN 2", 10000);
    h.waitForText("DONUT    BAS 0", 1000);
    h.waitForText("README   TXT 1", 1000);
  }

  @Test
  public void catalogCartridgeRunsAcrossItsBanksAndIn64kMode() throws Exception
  {
    start();
    h.click("Setup");
    h.clickEntry("BIN", "banks.ccc");
    h.waitForText("BANK 3 MAPPED, RUNNING ITS CODE", 10000);
    h.waitForText("BANK 0 BACK, RUNNING ITS CODE", 5000);
    h.waitForText("$C000: STORED THERE, READ BACK", 5000);
    h.waitForText("ROM MODE ($FFDE): $C000 = $7E", 5000);
  }

  @Test
  public void catalogTapeIsReadByCloadm() throws Exception
  {
    start();
    h.click("Setup");
    h.clickEntry("Cassette", "tape.cas");
    h.type("CLOADM\n");
    h.waitForText("LOADED FROM TAPE BY CLOADM,", 20000);
  }

  /** With the catalog out of reach the tables stay empty, and Setup still comes on. */
  @Test
  public void unreachableCatalogLeavesTheTablesEmpty() throws Exception
  {
    // Binds a free loopback port and closes it right away, leaving a port number with nothing
    // listening, so the catalog request fails.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
    closed.close();
    try
    {
      start();
    }
    finally
    {
      // Restored in finally so the later tests use the running server even if start fails.
      System.setProperty("http.proxyPort", port.trim());
    }
    MainPanel panel = h.applet.programPanel;
    assertEquals(0, panel.cassetteModel.getRowCount());
    assertEquals(0, panel.binModel.getRowCount());
    assertEquals(0, panel.diskModel.getRowCount());
  }
}
