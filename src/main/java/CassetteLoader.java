final class CassetteLoader implements Runnable
{
  private final MainPanel panel;

  CassetteLoader(MainPanel panel)
  {
    super();
    this.panel = panel;
  }

  // Runnable interface

  public final void run()
  {
    // With no entry selected nothing loads, but the list is still updated.
    if (MainPanel.getSelectedEntry(panel) != null)
    {
      final CassetteEntry entry = MainPanel.getSelectedEntry(panel);

      final Cassette cassette = entry.cassette;

      // Cassette, bin and disk data are loaded in this order before the load completes.
      MainPanel.loadData(panel, cassette, "cassette", MainPanel.cassetteFile(panel));

      MainPanel.loadData(panel, cassette, "bin", MainPanel.binFile(panel));

      MainPanel.loadData(panel, cassette, "disk", MainPanel.diskFile(panel));

      MainPanel.finishLoad(panel);
    }
    panel.updateList();
  }
}
