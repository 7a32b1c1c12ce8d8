/*
 * Holds the DOM document that DomTrees walk, and getTree hands out a cursor on its document
 * element. load replaces doc as a whole, so trees made before a load still point into the old
 * document. save serializes doc with the JDK transformer, keeping any system and public doctype
 * ids, or writes a tree from another trunk as its XML text.
 */
package com.ibm.ssm.tree.dom;

import com.ibm.ssm.SSM;
import com.ibm.ssm.tree.DefaultTrunkImpl;
import com.ibm.ssm.tree.MalformedTrunkException;
import com.ibm.ssm.tree.Tree;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.xml.sax.helpers.DefaultHandler;

/**
 Trunk (type 1) holding an XML document as an org.w3c.dom Document; trees on it are DomTrees.
*/
public class DomTrunk extends DefaultTrunkImpl {
  /**
   * Replaced as a whole by load.
   */
  public Document doc;

  /** An empty document with one root element. */
  public DomTrunk() {
    try {
      doc = builder().newDocument();
    } catch (ParserConfigurationException ex) {
      // Failing to build a parser is turned into an unchecked error, because the constructor can't
      // report it otherwise.
      throw new IllegalStateException(ex);
    }
    doc.appendChild(doc.createElement("root"));
  }

  /** A namespace-unaware, non-validating parser that fetches no external DTD. */
  static DocumentBuilder builder() throws ParserConfigurationException {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(false);
    f.setValidating(false);
    // A factory that doesn't know this feature makes setFeature throw
    // ParserConfigurationException.
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder b = f.newDocumentBuilder();
    b.setErrorHandler(new DefaultHandler()); // errors end up in the exception, not on stderr
    return b;
  }

  public Tree getTree() {
    return new DomTree(this);
  }

  public short getTrunkType() {
    // Trunk type 1, while Nobr reports 0.
    return 1;
  }

  public void load(InputStream is) throws MalformedTrunkException {
    try {
      doc = builder().parse(is);
    } catch (Exception ex) {
      // Any failure, I/O included, is reported with the trunk's oid.
      throw new MalformedTrunkException("XML parse error in " + getOid() + ": " + ex.getMessage(), ex);
    }
  }

  /** Write the document (or, for a tree on another trunk, its toXML()) to os. */
  public void save(Tree tree, OutputStream os) {
    try {
      // For a tree on this trunk, the whole document is written, whichever node the tree points
      // at.
      if (tree != null && tree.getTrunk() != this) {
        os.write(tree.toXML().getBytes(StandardCharsets.UTF_8));
        return;
      }
      Transformer t = TransformerFactory.newInstance().newTransformer();
      DocumentType dt = doc.getDoctype();
      if (dt != null && dt.getSystemId() != null) {
        t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
        if (dt.getPublicId() != null) t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
      }
      t.transform(new DOMSource(doc), new StreamResult(os));
    } catch (Exception ex) {
      // Failures are only printed; the caller can't tell the write failed.
      SSM.prt("DomTrunk.save " + getOid() + " ex: " + ex);
    }
  }

  public String toString() {
    return "DOM " + getOid();
  }
}
