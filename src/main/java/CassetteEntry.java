public final class CassetteEntry
{
  public Cassette cassette;
  private String name;

  // Object interface

  public final String toString()
  {
    // The name comes first, directly followed by the cassette's own text, with no separator.
    return name + cassette.toString();
  }

  public CassetteEntry(String name, Cassette cassette)
  {
    super();
    this.name = name;
    this.cassette = cassette;
  }
}
