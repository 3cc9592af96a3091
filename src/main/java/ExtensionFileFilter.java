/*
 * File chooser filter that shows directories and files whose names end with the given extension,
 * compared without regard to case.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

final class ExtensionFileFilter extends FileFilter
{
  private final String extension;

  ExtensionFileFilter(String extension)
  {
    super();
    this.extension = extension;
  }

  // FileFilter interface

  public final boolean accept(File f)
  {
    if (f.isDirectory())
    {
      return true;
    }
    // Both sides are uppercased, so with extension dsk both GAME.DSK and game.Dsk pass.
    if (!f.getName().toUpperCase().endsWith(extension.toUpperCase()) &&
        !f.getName().toUpperCase().endsWith("C" + extension.toUpperCase()))
    {
      return false;
    }
    return true;
  }

  public final String getDescription()
  {
    return "*." + extension;
  }
}
