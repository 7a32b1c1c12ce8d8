package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 Stand-in for the remote web services the Nitro commands and DbAccess.cmdMergeMetrics call (those hosts
 can't be had here). Serves files from a folder on GET/HEAD; stores PUT/POST bodies at their path and answers
 with them; adds the "Name: value" lines of a file's "<file>.headers" beside it as response headers (e.g.
 Set-Cookie for sign-in). The query string is not part of the file name.
 Start: java stubs.WebHost <port> <folder>
*/
public class WebHost {

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), new File(args[1]));
    System.out.println("WebHost serving " + args[1] + " on port " + args[0]);
  }

  /** Starts the host on port, serving folder; stop it with stop(0). */
  public static HttpServer start(int port, File folder) throws IOException {
    File base = folder.getCanonicalFile();
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", ex -> {
      try {
        handle(ex, base);
      } catch (Exception e) {
        reply(ex, 500, ("WebHost error: " + e).getBytes(), null);
      }
    });
    server.start();
    return server;
  }

  static void handle(HttpExchange ex, File base) throws IOException {
    String verb = ex.getRequestMethod();
    File file = new File(base, ex.getRequestURI().getPath()).getCanonicalFile();
    if (!file.toPath().startsWith(base.toPath())) {
      reply(ex, 403, "Outside the folder".getBytes(), null);
    } else if (verb.equals("PUT") || verb.equals("POST")) {
      byte[] body = ex.getRequestBody().readAllBytes();
      boolean isNew = !file.exists();
      file.getParentFile().mkdirs();
      Files.write(file.toPath(), body);
      reply(ex, isNew ? 201 : 200, body, file);
    } else if (!verb.equals("GET") && !verb.equals("HEAD")) {
      reply(ex, 405, ("Method " + verb + " not allowed").getBytes(), null);
    } else if (!file.isFile()) {
      reply(ex, 404, ("Not found: " + ex.getRequestURI().getPath()).getBytes(), null);
    } else {
      reply(ex, 200, verb.equals("HEAD") ? null : Files.readAllBytes(file.toPath()), file);
    }
  }

  /** Sends status and body, with the content type and the headers of the file's .headers file. */
  static void reply(HttpExchange ex, int status, byte[] body, File file) throws IOException {
    String type = file == null ? "text/plain" : URLConnection.guessContentTypeFromName(file.getName());
    ex.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
    File hdrs = file == null ? null : new File(file.getPath() + ".headers");
    if (hdrs != null && hdrs.isFile()) {
      for (String line : Files.readAllLines(hdrs.toPath())) {
        int ii = line.indexOf(':');
        if (ii > 0) ex.getResponseHeaders().add(line.substring(0, ii).trim(), line.substring(ii + 1).trim());
      }
    }
    ex.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
    OutputStream os = ex.getResponseBody();
    if (body != null) os.write(body);
    os.close();
  }
}
