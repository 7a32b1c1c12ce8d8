package com.ibm.ssm.util;

import java.net.InetAddress;

/**
  Network address helper
*/
public class InetHelper {

/**
  Get an address of this host other than the local host address, if any,
  else the local host address; null on failure.
*/
public static InetAddress getInetAddr() {

  InetAddress ia = null;

try {
  // Get our primary address
  InetAddress local = InetAddress.getLocalHost();
  // get the name and our addresses
  String hostname = local.getHostName();
  // All addresses registered for this host's name. The first that differs from getLocalHost()
  // wins, for example another interface's address.
  InetAddress[] addresses = InetAddress.getAllByName(hostname);

  // loop over them ... get the first address unequal to the local one
  for(int ii=0; ii<addresses.length; ii++) {
    if( !addresses[ii].equals(local) ) {
      ia = addresses[ii];
      break;
    }
  }
  if(ia == null) { // if no match, use primary
    ia = local;
  }

} catch (Exception e) {
}

  return(ia);
}

}
