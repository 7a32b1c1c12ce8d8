/*
 * Creates two RSA key pairs, a and b, with the JDK's keytool in a temporary PKCS12 store, makes
 * that store the JVM trust store, and starts the server with a STARTUP command that opens a TLS
 * listener from the KEYSTORE entry. One test sends a command over TLS, first with the default
 * factory and then with a client certificate. The other checks that getSSLFactory presents only
 * the chosen alias.
 */
package com.ibm.ssm;

import static org.junit.Assert.*;

import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/** a TLS listener from SSL and KEYSTORE in its config, TLS clients, and the alias-forcing factory. */
public class SslTest {
  static File ks;
  static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    // The store and its parent directory are new temporary files, so every run makes fresh keys
    // that are valid for two days.
    ks = new File(Files.createTempDirectory("ssmks").toFile(), "keys.p12");
    for (String alias : new String[] { "a", "b" }) {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
          "-alias", alias, "-dname", "CN=" + alias, "-keyalg", "RSA", "-validity", "2", "-keystore",
          ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-keypass", "secret")
          .inheritIO().start();
      // A nonzero keytool exit stops the setup here, before the server starts.
      assertEquals(0, p.waitFor());
    }
    // The JDK reads these properties when it first creates the default SSL context, so they have
    // to be set before any TLS socket is made.
    System.setProperty("javax.net.ssl.trustStore", ks.getPath());   // clients trust both keys
    System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    port = TestServer.freePort();
    // KEYSTORE holds the store password followed by the store path, separated by a space; SSL
    // inside the start command turns the listener into a TLS listener.
    TestServer.start("SSMCONFIG", "<SSMCONFIG><CONFIG><KEYSTORE>secret " + ks + "</KEYSTORE>"
        + "<STARTUP><S1>STARTTLS</S1></STARTUP><CMDSTARTTLS>LIB com.ibm.ssm.SSMComTCP cmdStart<PORT>" + port
        + "</PORT><SSL/></CMDSTARTTLS><CMDGETOBJ>LIB com.ibm.ssm.SSMcmds cmdGetObj</CMDGETOBJ></CONFIG></SSMCONFIG>",
        "TLSOBJ", "<TLSOBJ><MARK>overTLS</MARK></TLSOBJ>");
  }

  @Test
  public void tlsClientsGetAnswers() throws Exception {
    for (String cert : new String[] { null, "a" }) {   // default factory, then the client key store
      SSMComTCP c = new SSMComTCP("localhost," + port);
      c.useSSL = true;
      c.clientCert = cert;
      // Retries for about five seconds, because the TLS listener starts on its own thread.
      for (int i = 0; !c.connect(); i++) { if (i > 50) fail("no TLS listener"); Thread.sleep(100); }
      Tree cmd = TrunkFactory.newTree();
      cmd.changeValue("WRT TLSOBJ GETOBJ");
      c.sendObj(cmd, 0, 1);
      Tree resp = c.recvObj(new TXinfo(), 10000);
      // The socket must really be a TLS socket, not a plain fallback.
      assertTrue(c.sock instanceof SSLSocket);
      assertEquals("overTLS", resp.value("MARK"));
      c.release();
    }
  }

  @Test
  public void getSSLFactoryServesTheForcedAlias() throws Exception {
    for (String alias : new String[] { "a", "b" }) {
      // Port 0 lets the system choose the port; the factory is built to serve only the given
      // alias.
      try (SSLServerSocket ss = (SSLServerSocket)SSMComTCP.getSSLFactory(ks, "secret", alias, "secret")
          .createServerSocket(0)) {
        // The server side must accept and read so that its half of the handshake runs; any failure
        // there is ignored because the client does the checking.
        Thread t = new Thread(() -> {
          try (Socket s = ss.accept()) { s.getInputStream().read(); } catch (Exception ex) { }
        });
        t.start();
        try (SSLSocket s = (SSLSocket)SSLSocketFactory.getDefault().createSocket("localhost", ss.getLocalPort())) {
          s.startHandshake();
          // The first peer certificate's subject shows which key pair the server presented: CN=a
          // for alias a.
          X509Certificate cert = (X509Certificate)s.getSession().getPeerCertificates()[0];
          assertEquals("CN=" + alias, cert.getSubjectX500Principal().getName());
        }
        // The join is bounded so that a lingering accept thread cannot hang the test.
        t.join(5000);
      }
    }
  }
}
