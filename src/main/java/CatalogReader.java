import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the catalog document from a stream. Text before the root element becomes the
 * CassetteEntry's name; text after the root's end tag is dropped.
 */
public final class CatalogReader
{
  public static CassetteEntry read(InputStream in) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1;)
      bytes.write(buffer, 0, n);
    TagScanner scanner = new TagScanner(bytes.toString("UTF-8"));
    StringBuffer prolog = new StringBuffer();
    ArrayList open = new ArrayList();
    Cassette root = null;

    while (scanner.pos < scanner.text.length())
    {
      String token = scanner.readToken();
      Object part = null;
      String rest = token;
      if (token.startsWith("<!--") || token.startsWith("<?"))
      {
        // A '<' inside a comment or declaration ends the token early, so tokens are joined
        // until the closing delimiter.
        String close = token.startsWith("<?") ? "?>" : "-->";
        while (token.indexOf(close) < 0 && scanner.pos < scanner.text.length())
          token += scanner.readToken();
        int end = token.indexOf(close);
        if (end < 0)
          throw new IOException("Unclosed " + token);
        String inner = token.substring(close.length() == 2 ? 2 : 4, end);
        part = (close.length() == 2) ? (Object)new DelimitedText(inner) : new HtmlComment(inner);
        rest = token.substring(end + close.length());
      }
      else if (token.startsWith("<"))
      {
        int end = token.indexOf('>');
        if (end < 0)
          throw new IOException("Unclosed tag " + token);
        String tag = token.substring(1, end);
        rest = token.substring(end + 1);
        if (tag.startsWith("/"))
        {
          if (open.isEmpty())
            throw new IOException("Unexpected end tag <" + tag + ">");
          open.remove(open.size() - 1);
        }
        else if (tag.startsWith("!"))
          part = new LabelText("<" + tag + ">");
        else
        {
          Cassette element = new Cassette(tag);
          if (open.isEmpty() && root == null)
            root = element;
          else if (!open.isEmpty())
          {
            Cassette parent = (Cassette)open.get(open.size() - 1);
            parent.content.add(element);
            if (!parent.attributes.containsKey(element.name))
              parent.attributes.put(element.name, element);
          }
          if (!tag.endsWith("/"))
            open.add(element);
        }
      }

      if (part != null)
      {
        if (open.isEmpty() && root == null)
          prolog.append(part);
        else if (!open.isEmpty())
          ((Cassette)open.get(open.size() - 1)).content.add(part);
      }
      if (rest.length() > 0)
      {
        if (open.isEmpty() && root == null)
          prolog.append(rest);
        else if (!open.isEmpty())
        {
          Cassette current = (Cassette)open.get(open.size() - 1);
          current.text += rest;
          current.content.add(new LabelText(rest));
        }
      }
    }
    if (root == null || !open.isEmpty())
      throw new IOException("Catalog has no complete root element");
    return new CassetteEntry(prolog.toString(), root);
  }
}
