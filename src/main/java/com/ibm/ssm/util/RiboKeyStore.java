/*
 * Provides a key store type whose every operation goes to an inner PKCS12 KeyStore, and a key
 * manager wrapper that pins the TLS alias. The provider maps the type name to this class, so
 * getInstance for that type yields a PKCS12 store. Checked KeyStoreExceptions from the inner store
 * become null, false, 0, IllegalStateException or IOException, depending on the method. The inner
 * store must be loaded through engineLoad first; before that its queries throw, and these methods
 * return the fallbacks.
 */
package com.ibm.ssm.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import javax.net.ssl.X509KeyManager;

/** Key store type "riboKey": a PKCS12 key store underneath. */
public class RiboKeyStore extends KeyStoreSpi {
  final KeyStore ks;

  public RiboKeyStore() throws KeyStoreException {
    // Throws when no PKCS12 implementation is available.
    ks = KeyStore.getInstance("PKCS12");
  }

  public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
    try {
      return ks.getKey(alias, password);
    } catch (KeyStoreException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public Certificate[] engineGetCertificateChain(String alias) {
    // Here and in the lookups below, an inner KeyStoreException, for example when the store is not
    // loaded, reads as "no entry".
    try { return ks.getCertificateChain(alias); } catch (KeyStoreException ex) { return null; }
  }

  public Certificate engineGetCertificate(String alias) {
    try { return ks.getCertificate(alias); } catch (KeyStoreException ex) { return null; }
  }

  public Date engineGetCreationDate(String alias) {
    try { return ks.getCreationDate(alias); } catch (KeyStoreException ex) { return null; }
  }

  public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
    ks.setKeyEntry(alias, key, password, chain);
  }

  public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
    ks.setKeyEntry(alias, key, chain);
  }

  public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
    ks.setCertificateEntry(alias, cert);
  }

  public void engineDeleteEntry(String alias) throws KeyStoreException {
    ks.deleteEntry(alias);
  }

  public Enumeration<String> engineAliases() {
    // Unlike the lookups, a failure here is rethrown rather than turned into an empty list.
    try { return ks.aliases(); } catch (KeyStoreException ex) { throw new IllegalStateException(ex); }
  }

  public boolean engineContainsAlias(String alias) {
    try { return ks.containsAlias(alias); } catch (KeyStoreException ex) { return false; }
  }

  public int engineSize() {
    try { return ks.size(); } catch (KeyStoreException ex) { return 0; }
  }

  public boolean engineIsKeyEntry(String alias) {
    try { return ks.isKeyEntry(alias); } catch (KeyStoreException ex) { return false; }
  }

  public boolean engineIsCertificateEntry(String alias) {
    try { return ks.isCertificateEntry(alias); } catch (KeyStoreException ex) { return false; }
  }

  public String engineGetCertificateAlias(Certificate cert) {
    try { return ks.getCertificateAlias(cert); } catch (KeyStoreException ex) { return null; }
  }

  public void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    try {
      ks.store(os, password);
    } catch (KeyStoreException ex) {
      // Wrapped so the checked exceptions match the store method's signature.
      throw new IOException(ex);
    }
  }

  public void engineLoad(InputStream is, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
    // Loading from a null stream makes an empty store.
    ks.load(is, password);
  }

  /** Registers KeyStore type "riboKey". */
  public static class RiboKeyStoreProvider extends Provider {
    public RiboKeyStoreProvider() {
      super("RiboKey", "1.0", "riboKey key store (PKCS12)");
      // Registers by class name; the framework makes instances with the no-argument constructor.
      put("KeyStore.riboKey", RiboKeyStore.class.getName());
    }
  }

  /** Wraps a key manager so that the given alias is always the one chosen. */
  public static class AliasForcingKeyManager implements X509KeyManager {
    final X509KeyManager km;
    final String alias;

    /** password (of the alias' key) is not needed: km already holds the keys. */
    public AliasForcingKeyManager(X509KeyManager km, String alias, String password) {
      this.km = km;
      this.alias = alias;
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
      // The requested key types, issuers and socket are ignored.
      return alias;
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return alias;
    }

    public X509Certificate[] getCertificateChain(String alias) {
      // The parameter shadows the field, so chain and key lookups use the caller's alias, not the
      // forced one.
      return km.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
      return km.getClientAliases(keyType, issuers);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
      return km.getServerAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias) {
      return km.getPrivateKey(alias);
    }
  }
}
