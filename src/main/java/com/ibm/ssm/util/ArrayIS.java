package com.ibm.ssm.util;

import com.ibm.ssm.tree.Bytes;

import java.io.InputStream;

/**  
  Adapt a Bytes object as an InputStream
*/
public class ArrayIS extends InputStream {

  public Bytes data;      // data Bytes object

  /**
    Create, assigning 'dataArg' to 'data'
 
    @param dataArg The Bytes object containing the data
  */
  public ArrayIS(Bytes dataArg) {
    data = dataArg;
  }

  /**
    'Read' the array by increasing the offset into the array, returning -1
     when the data is exhausted.
  */
  public int read() {
    // Each read advances data.off, so the Bytes object itself is consumed. Masking gives 0..255,
    // so -1 means only end of data.
    return( (data.length() > 0) ? (data.arr[data.off++] & 0xFF) : -1);
  }

}
