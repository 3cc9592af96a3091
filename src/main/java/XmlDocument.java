public final class XmlDocument
{
  public XmlElement root;
  private String name;

  // Object interface

  public final String toString()
  {
    // The name comes first, directly followed by the root's own text, with no separator.
    return name + root.toString();
  }

  public XmlDocument(String name, XmlElement root)
  {
    super();
    this.name = name;
    this.root = root;
  }
}
