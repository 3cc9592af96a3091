/**
 * Fills the panel's cassette, bin and disk models from the pending catalog's root, then marks the
 * list loaded, even when no catalog was pending.
 */
final class CatalogLoader implements Runnable
{
  private final MainPanel panel;

  CatalogLoader(MainPanel panel)
  {
    super();
    this.panel = panel;
  }

  // Runnable interface

  public final void run()
  {
    if (panel.catalog != null)
    {
      final XmlDocument entry = panel.catalog;

      final XmlElement root = entry.root;

      MainPanel.populateModel(panel, root, "cassette", panel.cassetteModel);

      MainPanel.populateModel(panel, root, "bin", panel.binModel);

      MainPanel.populateModel(panel, root, "disk", panel.diskModel);

      // Clearing it makes any later run skip refilling the models.
      panel.catalog = null;
    }
    panel.markListLoaded();
  }
}
