import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the catalog document from a stream. Text before the root element becomes the
 * XmlDocument's name; text after the root's end tag is dropped.
 */
public final class CatalogReader
{
  private StringBuffer prolog = new StringBuffer();
  private ArrayList open = new ArrayList();
  private XmlElement root;

  public static XmlDocument read(InputStream in) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) != -1;)
      bytes.write(buffer, 0, n);
    TagScanner scanner = new TagScanner(bytes.toString("UTF-8"));
    CatalogReader reader = new CatalogReader();
    while (scanner.pos < scanner.text.length())
      reader.token(scanner.readToken(), scanner);
    if (reader.root == null || !reader.open.isEmpty())
      throw new IOException("Catalog has no complete root element");
    return new XmlDocument(reader.prolog.toString(), reader.root);
  }

  /**
   * A token is markup followed by character data up to the next '<', or character data alone.
   */
  private void token(String token, TagScanner scanner) throws IOException
  {
    if (!token.startsWith("<"))
    {
      add(new LabelText(token), token);
      return;
    }
    String close = token.startsWith("<!--") ? "-->" : token.startsWith("<?") ? "?>" : ">";
    // A '<' inside a comment or declaration ends the token early, so tokens are joined until the
    // closing delimiter.
    while (token.indexOf(close) < 0 && scanner.pos < scanner.text.length())
      token += scanner.readToken();
    int end = token.indexOf(close);
    if (end < 0)
      throw new IOException("Unclosed " + token);
    String markup = token.substring(0, end + close.length());
    if (close.equals("-->"))
      add(new HtmlComment(markup.substring(4, end)), null);
    else if (close.equals("?>"))
      add(new DelimitedText(markup.substring(2, end)), null);
    else if (markup.startsWith("</"))
    {
      if (open.isEmpty())
        throw new IOException("Unexpected " + markup);
      open.remove(open.size() - 1);
    }
    else if (markup.startsWith("<!"))
      add(new LabelText(markup), null);
    else
    {
      XmlElement element = new XmlElement(markup.substring(1, end));
      if (root == null)
        root = element;
      else if (!open.isEmpty())
      {
        XmlElement parent = (XmlElement)open.get(open.size() - 1);
        if (!parent.childByName.containsKey(element.name))
          parent.childByName.put(element.name, element);
      }
      add(element, null);
      if (!markup.endsWith("/>"))
        open.add(element);
    }
    if (token.length() > markup.length())
      add(new LabelText(token.substring(markup.length())), token.substring(markup.length()));
  }

  /**
   * Before the root, parts go into the prolog; inside it, into the open element, whose text
   * gathers the character data.
   */
  private void add(Object part, String text)
  {
    if (open.isEmpty())
    {
      if (root == null)
        prolog.append(part);
      return;
    }
    XmlElement current = (XmlElement)open.get(open.size() - 1);
    current.content.add(part);
    if (text != null)
      current.text += text;
  }
}
