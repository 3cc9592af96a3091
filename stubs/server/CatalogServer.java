// Stand-in for the program's two web hosts: the catalog host (MainPanel.loadCatalog fetches
// http://www.coco-emulator.example/mocha/mocha.cxml) and the file host (MemoryBus.readTapeFile
// fetches http://files.example/mocha/<name>). Those hosts can't be reached here; the program is
// pointed at this server with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
//
//   java stubs/server/CatalogServer.java <folder> [port] [port file]
//
// Listens on 127.0.0.1 only (port 0 or none = a free port), prints the port as its first line
// of output and, when a port file is named, writes the port there once it is listening.
// A GET answers with the file of the URL's last path segment from <folder>, 404 when there is
// none. A name whose extension starts with c (mocha.cxml, hello.cbin, donut.cdsk) and that is
// not in the folder is the gzip of the file without that c, compressed on the fly, so the
// folder keeps readable sources.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

public class CatalogServer
{
  public static void main(String[] args) throws Exception
  {
    if (args.length < 1 || !new File(args[0]).isDirectory())
    {
      System.err.println("usage: java stubs/server/CatalogServer.java <folder> [port] [port file]");
      System.exit(2);
    }
    File folder = new File(args[0]).getCanonicalFile();
    int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;

    HttpServer server = HttpServer.create(
      new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", exchange -> answer(folder, exchange));
    server.start();

    port = server.getAddress().getPort();
    System.out.println(port);
    System.out.flush();
    if (args.length > 2)
    {
      // Written then renamed, so a script polling for the file never reads it half written.
      File portFile = new File(args[2]);
      File partial = new File(portFile.getPath() + ".part");
      Files.write(partial.toPath(), (port + "\n").getBytes(StandardCharsets.US_ASCII));
      Files.move(partial.toPath(), portFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
        StandardCopyOption.ATOMIC_MOVE);
    }
  }

  static void answer(File folder, HttpExchange exchange) throws IOException
  {
    try (exchange)
    {
      // Through a proxy the request line holds the whole URL; only its last segment counts, so
      // no name can reach outside the folder.
      String path = exchange.getRequestURI().getPath();
      String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
      byte[] body = null;
      String note = "";
      if (!exchange.getRequestMethod().equals("GET"))
      {
        exchange.sendResponseHeaders(405, -1);
        System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " 405");
        return;
      }
      if (name.length() > 0 && !name.startsWith("."))
      {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        if (file.isFile())
          body = Files.readAllBytes(file.toPath());
        else if (dot > 0 && name.startsWith("c", dot + 1))
        {
          File plain = new File(folder, name.substring(0, dot + 1) + name.substring(dot + 2));
          if (plain.isFile())
          {
            body = gzip(Files.readAllBytes(plain.toPath()));
            note = " (gzip of " + plain.getName() + ")";
          }
        }
      }
      System.err.println("GET " + exchange.getRequestURI() + (body == null ? " 404" : " 200" + note));
      if (body == null)
      {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    }
  }

  static byte[] gzip(byte[] data) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(bytes))
    {
      out.write(data);
    }
    return bytes.toByteArray();
  }
}
