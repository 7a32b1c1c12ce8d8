/*
 * Opens fid as a buffered FileInputStream and keeps fid and baseDir for code that reads the stream
 * and needs its name or base directory. The constructor throws FileNotFoundException when fid
 * can't be opened.
 */
package com.ibm.ssm;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** A buffered stream on file fid that remembers the file's name and base directory (e.g. for DITA parsing). */
public class NamedBIS extends BufferedInputStream {
  public final String fid;
  public final String baseDir;

  public NamedBIS(String fid, String baseDir) throws FileNotFoundException {
    super(new FileInputStream(fid));
    this.fid = fid;
    this.baseDir = baseDir;
  }

  @Override
  public String toString() {
    return "NamedBIS " + fid;
  }
}
