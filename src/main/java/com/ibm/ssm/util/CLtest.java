package com.ibm.ssm.util;

import com.ibm.ssm.SSMutil;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
  Test a custom ClassLoader for finding classes not on the system classPath
*/
class CLtest extends ClassLoader {


  /**
   * Hashtable order is unspecified, so "first jar" is the first in enumeration order, not in
   * jars[] order.
   */
  private Hashtable theJarList;   // holds the ZipFiles to search, keyed by path
  /**
   * A jar that fails to open is reported by the constructor and left out of the search.
   */
  String[] jars = {
    "/apps/wpf/API/71/java/classes/axis.jar",       
    "/apps/wpf/API/71/java/classes/commons-discovery.jar", 
    "/apps/wpf/API/71/java/classes/commons-httpclient.jar",
    "/apps/wpf/API/71/java/classes/commons-logging.jar",           
    "/apps/wpf/API/71/java/classes/jaxrpc.jar",                   
    "/apps/wpf/API/71/java/classes/log4j.jar", 
    "/apps/wpf/API/71/java/classes/pe_api.jar",    
    "/apps/wpf/API/71/java/classes/pe_api_native.jar", 
    "/apps/wpf/API/71/java/classes/pe_webservice.jar",
    "/apps/wpf/API/71/java/classes/qname.jar", 
    "/apps/wpf/API/71/java/classes/saaj.jar",   
    "/apps/wpf/API/71/java/classes/servlet.jar",
    "/apps/wpf/API/71/java/classes/uwi_api.jar",      
    "/apps/wpf/API/71/java/classes/uwi_api_native.jar",
    "/apps/wpf/API/71/java/classes/wsdl4j.jar", 
    "/apps/wpf/API/71/java/classes/wsif-j2c.jar",   
    "/apps/wpf/API/71/java/classes/wsif.jar",     
    "/apps/wpf/API/71/java/classes/xmlParserAPIs.jar", 
    "/apps/wpf/extensions/ssm.jar",
    "/apps/wpf/extensions/wpfclient.jar",
  };

  /**
   * Trace indentation grows by 2 per nested findClass. Nesting deeper than this string's length
   * makes substring throw.
   */
  String spaces = "                                                          ";
  int depth     = 0;

  public static void main(String[] args) {

    CLtest cl = new CLtest();

    for(int ii=0;ii<args.length;ii++) {
      prt("----------------------\nload: " + args[ii]);
      try {
        // Each argument is a binary class name such as a.b.C.
        Class cls = cl.loadClassFromJar(args[ii],true);
        prt("Got '" + cls + "'");
      } catch(Throwable ex) {
        prt("  EX: " + ex + "\n" + SSMutil.stackTrace(ex));
      }
    }
    prt("");
  }
  
  /**
    Initialize by building the list of ZipFiles to search
  */
  CLtest() {
    theJarList = new Hashtable();

    // add all the jars in jars[]
    for(int ii=0;ii<jars.length;ii++) {
      String aPath = jars[ii];
      // initialize the ZipFile and add it
      try {
        theJarList.put(aPath, new ZipFile(aPath));
      } catch(Exception ex) {
        prt("    adding jar '" + aPath + "' failed, " + ex);
      }
    }
  }


  /**
    Load and define a class from the first jar that contains it
  */
  public Class loadClassFromJar(String name, boolean resolve) {
    String convertedName;
    convertedName = name.replace('.','/');
    convertedName += ".class";

    ZipFile aFile = null;
    ZipEntry anEntry = null;
    Class aClass = null;
    try {
      // find the entry
      Enumeration e = theJarList.elements();
      while(e.hasMoreElements()) {
        aFile = (ZipFile)e.nextElement();
        anEntry = aFile.getEntry(convertedName);
        if(anEntry != null)
          break; // found it
      }

      if(anEntry == null) {
        prt("    failed to find entry '" + convertedName + "'");
        // Returns null when no listed jar holds the class.
        return(aClass);
      }

      // get the data from the ZipFile
      int dataSize = (int)anEntry.getSize();
      byte[] theData = new byte[dataSize];
      int dataRead = 0;
      InputStream aStream = aFile.getInputStream(anEntry);
      int actualRead;
      while(dataRead < dataSize) {
        actualRead = aStream.read(theData, dataRead, dataSize - dataRead);
        // On early end of stream only the bytes read so far are defined.
        if (actualRead == -1) break;
        dataRead += actualRead;
      }
      aStream.close();

      // get the Class from the data
      aClass = this.defineClass(name, theData, 0, dataRead);

      if (resolve) this.resolveClass(aClass);

    } catch(Throwable ex) {
      // A class that can't be defined is reported to the caller as the JVM reports it.
      if (ex instanceof LinkageError) throw (LinkageError)ex;
      prt("  EX: " + ex + "\n" + SSMutil.stackTrace(ex));
    }

    return aClass;
  }

  /**
    Find a class in one of the listed jars, falling back to the parent
  */
  protected Class findClass(String name) throws ClassNotFoundException {
    depth += 2;
    prt(spaces.substring(0,depth) + "findClass '" + name + "'");
    try {
      Class cl = loadClassFromJar(name, true);
      if(cl == null) {
        prt("      calling super.findClass for '" + name + "'");
        // ClassLoader's default findClass throws ClassNotFoundException.
        cl = super.findClass(name);
      }
      return(cl);
    } finally {
      depth -= 2;
    }
  }

  public static void prt(String str) {
    System.out.println(str);
  }
}
