// Stand-in for a network label printer (a device): a TCP server on this machine that answers the
// language, status and getvar questions and keeps everything else a connection sends as that
// connection's job file (job-<n>.bin). System properties: printer.name ("Stand-in Printer") and
// printer.model ("QL-820NWB") for the answers; printer.port (9100) and printer.jobs
// (target/printer-jobs) for main.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInPrinter implements Closeable {
  private static final Pattern GETVAR = Pattern.compile("! U1 getvar \"([^\"]*)\"");
  private static final String STATUS = "\u0002030,0,0,1245,000,0,0,0,000,0,0,0\u0003\r\n"
      + "\u0002000,0,0,0,0,2,4,0,00000000,1,000\u0003\r\n\u00021234,0\u0003\r\n";

  private final ServerSocket server;
  private final File jobDir;
  private final List<File> jobs = new ArrayList<>();
  private int serving;

  private StandInPrinter(ServerSocket server, File jobDir) {
    this.server = server;
    this.jobDir = jobDir;
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.getInteger("printer.port", 9100);
    File jobDir = new File(System.getProperty("printer.jobs", "target/printer-jobs"));
    start(port, jobDir);
    System.out.println("Stand-in printer on port " + port + ", jobs in " + jobDir);
  }

  public static StandInPrinter start(int port, File jobDir) throws IOException {
    jobDir.mkdirs();
    ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new InetSocketAddress(port));
    StandInPrinter printer = new StandInPrinter(server, jobDir);
    new Thread(printer::accept, "stand-in printer").start();
    return printer;
  }

  /** This printer's job files in order, once the connections being served have ended (2 s at most). */
  public synchronized List<File> jobs() throws InterruptedException {
    long end = System.currentTimeMillis() + 2000;
    while (serving > 0 && System.currentTimeMillis() < end) {
      wait(50);
    }
    return new ArrayList<>(jobs);
  }

  @Override
  public void close() throws IOException {
    server.close();
  }

  private void accept() {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        synchronized (this) {
          serving++;
        }
        new Thread(() -> serve(socket)).start();
      } catch (IOException closed) {
        return;
      }
    }
  }

  private void serve(Socket socket) {
    OutputStream job = null;
    try (Socket s = socket) {
      InputStream in = new BufferedInputStream(s.getInputStream());
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int b = 0; b >= 0; ) {
        b = in.read();
        if (b >= 0) line.write(b);
        if ((b == '\n' || b < 0) && line.size() > 0) {
          String answer = answer(line.toString(StandardCharsets.ISO_8859_1).trim());
          if (answer != null) {
            s.getOutputStream().write(answer.getBytes(StandardCharsets.ISO_8859_1));
          } else {
            if (job == null) job = new FileOutputStream(newJob());
            line.writeTo(job);
          }
          line.reset();
        }
      }
    } catch (IOException e) {
      System.err.println("Stand-in printer: " + e);
    } finally {
      try {
        if (job != null) job.close();
      } catch (IOException ignored) {
      }
      synchronized (this) {
        serving--;
        notifyAll();
      }
    }
  }

  private String answer(String line) {
    if (line.equals("~HS")) return STATUS;
    Matcher getvar = GETVAR.matcher(line);
    if (!getvar.matches()) return null;
    switch (getvar.group(1)) {
      case "device.languages": return "\"zpl\"";
      case "device.friendly_name": return "\"" + System.getProperty("printer.name", "Stand-in Printer") + "\"";
      case "device.product_name": return "\"" + System.getProperty("printer.model", "QL-820NWB") + "\"";
      default: return "\"?\"";
    }
  }

  private synchronized File newJob() throws IOException {
    File file;
    int n = jobs.size();
    do {
      file = new File(jobDir, "job-" + ++n + ".bin");
    } while (!file.createNewFile());
    jobs.add(file);
    return file;
  }
}
