package com.ibm.ssm.tree.odp;

import com.ibm.ssm.SSM;
import com.ibm.ssm.SSMutil;
import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.DefaultTrunkImpl;
import com.ibm.ssm.tree.MalformedTrunkException;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.UnsupportedTrunkTypeException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**  
  OdpTrunk is a Trunk for ODP files
 */
public class OdpTrunk extends DefaultTrunkImpl {

  Tree ssoTr;     // SSO tree
  Vector fileList = new Vector();

public OdpTrunk() {
}

/**
  Return the type of this trunk.
*/
public short getTrunkType() {
  return(4);
}

/**
  Get a Tree to navigate this Trunk

  @return to the Tree managing this Trunk
*/
public Tree getTree() {
  return(new OdpTree(this));
}

/**
  Load an input stream into this trunk, populating our ssoTr.  The
  SSO portion is expected to be in a file called "SSO.xml"
 
  @param source The stream to load
*/
public void load(InputStream source) throws MalformedTrunkException {
  load(source,"SSO.xml");
}

/**
  Load an input stream into this trunk, populating our ssoTr
 
  @param source The stream to load
  @param fid    Name of the zip entry holding the SSO portion
*/
public void load(InputStream source,String fid) 
    throws MalformedTrunkException {

  try {

    ZipEntry ze;
    // A nested trunk reading this stream may call close(), which would end the walk over the
    // package; realClose() below does the actual close.
    NoCloseIS zis = new NoCloseIS(source); // ignore the close()
    while((ze=zis.getNextEntry()) != null) {
      if(ze.isDirectory()) continue;
      // Only the entry whose full name equals fid is parsed as SSO; every other non-directory
      // entry goes to fileList, which OdpTree.select matches at the root.
      if(ze.getName().compareTo(fid) == 0) {
        try {
          ssoTr = TrunkFactory.getNewTrunk(zis).getTree();
        } catch(UnsupportedTrunkTypeException ex) {
          prt("OdpTrunk.load: Exception, contents of " + 
            getOid() + " input stream invalid.");
        }
      }
      else {
        fileList.add(ze.getName());
      }
    }
    // close() is ignored, so really close the stream here
    zis.realClose();

    // Better have an ssoTr
    if(ssoTr == null) {
      try {
        ssoTr = TrunkFactory.getNewTrunk((short) 1).getTree(); // DOM trunk type
      } catch(UnsupportedTrunkTypeException ex) {
        prt("OdpTrunk.load: TRUNK_TYPE_DOM is unsupported.");
      }
    }

  } catch(NullPointerException e) {
    prt("done.");
  } catch(FileNotFoundException e) {
    e.printStackTrace();
  } catch(IOException e) {
    e.printStackTrace();
  }

}

/**
  Save this Trunk as a zip package to the specified output stream: the
  SSO tree as "SSO.xml", then the other entries copied from the stored
  package file.
 
  @param  tree whose trunk gives the object store location
  @param  os   OutputStream to write the package to
 */
public void save(Tree tree, OutputStream os) {

  Trunk tk = tree.getTrunk();
  // The stored package path is built as dir + "/" + oid + the last token parsed from the trunk's
  // object store string.
  Bytes tok = new Bytes(tk.getObjStore());
  Bytes dir = tok.parseTok(new Bytes());
  tok.parseQTok(dir);
  tok.parseTok(tok);
  String fid = dir + "/" + getOid() + tok;

  try (InputStream is = new FileInputStream(fid)) {  // input zip file
    ZipInputStream zis = new ZipInputStream(is);
    ZipOutputStream zos = new ZipOutputStream(os);
    ZipEntry ze;
    byte buf[] = new byte[8192];

    prt("odp save: " + getOid());

    // The SSO tree is written first, encoded as UTF-8, as the XML loader reads it.
    byte[] ssoTrData = ssoTr.toXML().getBytes(StandardCharsets.UTF_8);
    ze = new ZipEntry("SSO.xml");
    ze.setSize(ssoTrData.length);
    zos.putNextEntry(ze);
    zos.write(ssoTrData,0,ssoTrData.length);
    zos.closeEntry();

    // Copy the rest over
    while((ze=zis.getNextEntry()) != null) {
      String name = ze.getName();
      prt("    ent: " + name);
      // The stored SSO.xml is skipped because ZipOutputStream rejects a duplicate entry name.
      if(name.compareTo("SSO.xml") == 0) continue;
      zos.putNextEntry(ze);
      int br;
      while((br=zis.read(buf)) != -1) {
        zos.write(buf,0,br);
      }
      zos.closeEntry();
    }
    zis.close();
    // Closing the ZipOutputStream also closes the caller's os.
    zos.close();
  } catch(FileNotFoundException ex) {
    prt("OdpTrunk.save: Can't find/read '" + fid + "'.");
    throw new UncheckedIOException(ex);
  } catch(IOException ex) {
    prt("  OdpTrunk.save ex " + ex + '\n' + SSMutil.stackTrace(ex));
    throw new UncheckedIOException(ex);
  }

}

public String toString() {
  return("odp SSO " + getOid());
}

public static void prt(String str) {
  System.out.println(str);
}

static class NoCloseIS extends ZipInputStream {
  public NoCloseIS(InputStream is) {
    super(is);
  }
  public void close() {
    SSM.prt("ignore close");
  }
  public void realClose() throws IOException {
    super.close();
  }
}

}
