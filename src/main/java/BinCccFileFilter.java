/*
 * File chooser filter that shows directories and files whose names end in .bin or .ccc.
 */
import java.io.File;

import javax.swing.filechooser.FileFilter;

final class BinCccFileFilter extends FileFilter
{
  // FileFilter interface

  public final boolean accept(File f)
  {
    // The name is lowercased so that names like GAME.BIN also match.
    final String filename = f.getName().toLowerCase();
    if (f.isDirectory())
    {
      return true;
    }
    if (!filename.endsWith(".bin") &&
        !filename.endsWith(".ccc"))
    {
      return false;
    }
    return true;
  }

  public final String getDescription()
  {
    return "bin, ccc";
  }
}
