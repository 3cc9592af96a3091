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
    if (MainPanel.getCatalog(panel) != null)
    {
      final CassetteEntry entry = MainPanel.getCatalog(panel);

      final Cassette cassette = entry.cassette;

      // Cassette, bin and disk data are loaded in this order before the load completes.
      MainPanel.populateModel(panel, cassette, "cassette", MainPanel.getCassetteModel(panel));

      MainPanel.populateModel(panel, cassette, "bin", MainPanel.getBinModel(panel));

      MainPanel.populateModel(panel, cassette, "disk", MainPanel.getDiskModel(panel));

      MainPanel.clearCatalog(panel);
    }
    panel.markListLoaded();
  }
}
