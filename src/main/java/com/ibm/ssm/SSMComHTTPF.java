/*
 * Runs a single-threaded nonblocking TCP server on port 89 that logs whatever clients send and
 * then writes the current date and time to each client and closes the connection. The constructor
 * calls acceptConnections, which keeps looping for as long as select reports ready keys. Because
 * of that, main's print after construction runs only if select returns 0 or an exception escapes.
 * One selector serves both the listening channel, registered for accepts, and every accepted
 * channel, registered for read and write.
 */
package com.ibm.ssm;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

/**
   A server that listens on port 89, logs data read from clients and
   writes the current time to writable connections.
*/
public class SSMComHTTPF {
  private static final int DEFAULT_TIME_PORT = 89;
  public SSMComHTTPF() throws Exception {
    acceptConnections(DEFAULT_TIME_PORT);
  }

  /**
     Uses nonblocking channels to handle all connections with a
     single thread.
  */
  private static void acceptConnections(int port) throws Exception {
     // allocate a selector
     Selector acceptSelector = SelectorProvider.provider().openSelector();
     
     // create a new server socket channel and set to nonblocking mode
     ServerSocketChannel ssc = ServerSocketChannel.open();
     // Nonblocking mode is required before a channel can be registered with a selector.
     ssc.configureBlocking(false);
     
     // bind to the time port 
     byte[] anyAddr = {0x00, 0x00, 0x00, 0x00};
     // The all-zero address is the wildcard, so the port accepts on every local interface.
     InetAddress anyAddress = InetAddress.getByAddress(anyAddr);
     InetSocketAddress isa = new InetSocketAddress(anyAddress, port);
     ssc.socket().bind(isa); // this opens the port
     
     // register accept opration
     ssc.register(acceptSelector, SelectionKey.OP_ACCEPT);
     int keysAdded = 0;
     
     // loop for incoming connections
     while((keysAdded = acceptSelector.select()) > 0) {
        // process the selected keys
        Set<SelectionKey> readyKeys = acceptSelector.selectedKeys();
        Iterator<SelectionKey> keyIter = readyKeys.iterator();
        while(keyIter.hasNext()) {
           SelectionKey key = keyIter.next();
           // Removing the key from the selected set stops it from being handled again on the next
           // select pass.
           keyIter.remove();

           try { // a failed client connection ends that connection, not the server
           // Read is tested before write, so a key that is both readable and writable is handled
           // as a read in this pass. The time is written in a later pass once the key is not
           // readable.
           if (key.isReadable()) {
              // SelectionKey is readable, read bytes from socket
              SocketChannel sc = (SocketChannel) key.channel();
              Socket sock = sc.socket();
              InputStream is = sock.getInputStream();
              // available() reports how many bytes can be read without blocking. Its value sizes
              // the buffer, for example 12 pending bytes give a 12-byte buffer.
              int len = is.available();
              if (len > 0) {
                 prt("  read from "+describe(sock));
                 byte [] buf = new byte[len];
                 len = sc.read(java.nio.ByteBuffer.wrap(buf)); // a non-blocking channel's socket streams can't read
                 prt("  read "+len+"/"+buf.length+" '"+new String(buf)+"'");
              } else if (sc.read(java.nio.ByteBuffer.allocate(1)) < 0) {
                 // A read returning -1 means the client has closed its sending side, so the key's
                 // interest drops to write only.
                 key.interestOps(SelectionKey.OP_WRITE); // the client sends no more: only the time is left to write
              }
           } else if (key.isWritable()) {
              prt("  selectionKey writable: "+key);
              SocketChannel sc = (SocketChannel) key.channel();
              Date now = new Date();
              sc.write(java.nio.ByteBuffer.wrap((now+"\n").getBytes())); // nor write
              // Closing the channel also cancels its key, so each client receives exactly one time
              // line.
              sc.close();
           } else if (key.isAcceptable()) {
              // SelectionKey is acceptable, set to read and write
              ServerSocketChannel nextReady =
                 (ServerSocketChannel)key.channel();
              SocketChannel sc = nextReady.accept();
              sc.configureBlocking(false);
              // Each client gets its own key on the same selector, registered for both read and
              // write, and the loop above tells the two apart.
              sc.register(acceptSelector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
              Socket sock = sc.socket();
              prt("  connection from "+describe(sock));
           } else {
              prt("  selectionKey not r/w/a: "+key);
           }
           } catch (java.io.IOException ex) {
              prt("  "+ex+" on "+key);
              // Only this client's channel is closed; the loop then continues serving the others.
              key.channel().close();
           }
           // foreach SelectionKey
        }
     } // while
  }
  
  /**
   * Formats a connected socket as "<local address>,<local port> <remote address>,<remote port>"
   * for log lines.
   */
  static String describe(Socket sock) {
    InetSocketAddress sa = (InetSocketAddress) sock.getLocalSocketAddress();
    String lcl = sa.getAddress().getHostAddress()+","+sa.getPort();
    sa = (InetSocketAddress) sock.getRemoteSocketAddress();
    String rem = sa.getAddress().getHostAddress()+","+sa.getPort();
    return lcl+" "+rem;
  }
  
  public static void main(String[] args) {
     try {
        SSMComHTTPF nbt = new SSMComHTTPF();
        // This line is reached only if the accept loop ends, since the constructor blocks inside
        // it.
        prt("SSMComHTTPF "+nbt);
     } catch (Exception e) {
       e.printStackTrace();
     } // catch
  } // main

  public static void prt(String str) {
    System.out.println(str);
  } // prt
  
}
