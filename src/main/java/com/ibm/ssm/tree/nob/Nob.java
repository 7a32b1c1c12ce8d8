package com.ibm.ssm.tree.nob;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
* Named Object
* ============
* A Nob is a named-parameter object.
* The object data is an array called 'arr' of signed bytes. 
* A node begins with one byte, '0x04' signifying it is a parent node with
* attributes, or '0x02' signifying it is a node with a 'value'.
*
* A value node is followed by a length and the data.  Content lengths up to 250 bytes
* are represented by a single content length byte, followed by the actual data.
* Longer contents are represented by a single byte 254 followed by a big endian
* 32 bit length representation.
* 
* A value node follows:
* +----+----+--------------------+
* | 02 |len | value              |
* +----+----+--------------------+ 
* 254 codes::
* 
* +----+----+----+------+------+------+--------
* | 02 |254 | BE int: value len        | value
* +----+----+----+------+------+------+--------
* 
* A parent node begins with 
* +----+----+----+----+----+ 
* | 04 | rel. offset of first child | value node (or 0 for no value)
* 
* Each child entry (LLAVP) looks like:
* 
* +----+----+----+----+-----+------+------------
* | rel. offset of next | nl | name | node
* +----+----+----+----+-----+------+------------
* 
* * A zero length value is encoded by a single 0 byte in place of the value node.
* * Linked lists are terminated by 4 zero bytes.
* * Released space is kept on a free list inside 'arr'.
* 
* LLAVP - linked list attribute value pair.
*/
public class Nob implements Enumeration, Cloneable, Serializable {
	static final long serialVersionUID = -1234;

	/**
	 * The longest length stored in a single byte; longer ones use FBLCODE plus a 4-byte length.
	 */
	public static final int OBLMAX = 250;
	public static final int FBLCODE = 0xFE;
  	public static final byte FT0 = (byte) 0, FT2 = (byte) 2, FT4 = (byte) 4;
  	static public String MPOBJDIR = "/skyex/store/";
  	static public String defHost = "objhost.example";
  	
  	String indstr = "                                                                                         ";
  	public int ndoff; // offset to beginning of value for current nob.
  	int parent, // offset to beginning of the parent nob.
		llavp, // offset to beginning of the last gotten linked list attr/value pair
		nameind; // offset to beginning of byte-encoded length (and name) of last gotten child.
  	//^ set 0 when the current LL item is the parent itself.  Not zero otherwise.
	int length;// only valid if this object was retrieved from an external source.
	public Socket sock;
	public OutputStream os;
	public InputStream is;
	/**
	 * Clones sharing arr form a circular list through this field. A new object's ring is itself.
	 */
	Nob ring;		// ring of common objects
	public String oid;
	public byte[] arr; // currently loaded Object Data
	/**
	 * 0 means the free list is empty.
	 */
	int freeList=0; // absolute offset of the first free block
	int totalFree=0; // total bytes on the free list
	/**
	 * The smallest block: a 4-byte next link and a 4-byte length.
	 */
	public static final int MES = 8;

	/** constructor.
	*/
	public Nob() {
		super();
		arr = null;
		ndoff = 0;
		llavp = 0;
		nameind = 0;
		ring = this;
	}

	public Nob(byte[] xarr, int xndoff, int xlen) {
		this();
		arr = xarr;
		ndoff = xndoff;
	}

	public Nob(int xlen) {
		this(new byte[xlen], 0, 0);
	}

	/** Constructor - builds nob from a object identifier.
	*/
	public Nob(String oid) {
		this();
		this.oid = oid.toUpperCase();
		try {
			String fid = MPOBJDIR.concat(this.oid);
			FileInputStream fis = new FileInputStream(fid);
			arr = new byte[fis.available()];
			fis.read(arr);
			fis.close();
		} catch(Exception ex) {
			if(ex instanceof SecurityException) {
				InputStream fis = getClass().getResourceAsStream(this.oid);
				if(fis != null) {
					try (fis) {
						arr = new byte[fis.available()];
						fis.read(arr);
					} catch(java.io.IOException ioex) { arr = null; }
				}
			}
			else if(ex instanceof IOException) {
			}
			if(arr == null) {
				// Reached only when opening the file threw. With neither the file nor a class
				// resource, the object is fetched from defHost.
				Nob nb = cmdReply(defHost,"WRT "+this.oid+" GETOBJ");
				if(nb != null) { 
					arr = nb.arr; ndoff = nb.ndoff; llavp = nb.llavp; 
					nameind = nb.nameind; length = nb.length; 
					sock = nb.sock; os = nb.os; is = nb.is; 
				}
			}
		}
	}

  /** Test driver.
  */
  public static void main(String args[]) {
	Nob onb = new Nob("XFOO");
	Nob nb = (Nob)onb.clone();
	nb.select("PARA");
	nb.select("N2");
	// Create a copy (read only) of sub node for export.
	Nob xnb = new Nob();
	xnb.copySub(nb);
	nb.free();
	xnb.list();
	onb.oid = "XTEST2";
	onb.put();
  }

  /** return offset and length pointer for currently set value.
  * returned via PtrLen, if there is no value, pl.len = 0
  */
  public void value(PtrLen pl) {
	int len, i;
	pl.off = 0; pl.len = 0;
	try {
		i = ndoff;
		// A parent header is the type byte plus the 4-byte first-child link.
		if(arr[i] == FT4) i+=5; // skip the header of a parent nob.
		if(arr[i] == FT2) {
			len = 0xff & arr[i+1];
			// Example: 02 FE 00 00 01 2C starts 300 data bytes at i+6, while 02 05 starts 5 bytes
			// at i+2. A 0 type byte leaves off and len at 0.
			if(len == FBLCODE) {
				len = FBV(arr,i+2);
				i += 6;
			}
			else i += 2;
			pl.off = i;
			pl.len = len;
		}
		else if(arr[i] == FT0) { }
	} catch(NullPointerException npe) { }
  }

  /** return array of value bytes for current element.
  */
  public byte[] value() {
	PtrLen pl = new PtrLen();
	value(pl);
	byte[] ba = new byte[pl.len];
	System.arraycopy(arr,pl.off,ba,0,pl.len);
	return ba;
  }
  
  /** return String found at attrname within current nob.
     */
    public String valueString(String attrname) {
    	Nob nb = (Nob)clone();
    	String retstr = null;
    	if(nb.select(attrname)) {
	    	try {
	    		retstr = new String(nb.value(),"UTF-8");
	    	} catch(UnsupportedEncodingException ex) {
	    		prt("Nob.valueString ex: "+ex);
	    		ex.printStackTrace();
	    	}
	    }
    	nb.free();
    	return retstr;
    }

    /** return String for currently set value.
     */
    public String valueString() {
      	byte[] ba = value();
      	return (ba == null ? null : new String(ba));
    }

  /** select an element as a child of the current nob.  
  * This is a nob type which has the '4' signifier.  
  * If the attribute does not exist, the current ndoff is unchanged.
  * If the attribute does exist, it is selected as the current nob.
  */
  public boolean select(String attrn) {
	  int i=0;
	  try {
		int attrnl,j;
		if(arr != null && arr[ndoff] == FT4) {
			int rel;
			attrnl = attrn.length();
			i = ndoff+1;
			// see if we can find attr.
			l1:
			while( (rel = FBV(arr,i)) != 0) {
				// Child links are relative to the link field itself, and a zero link ends the
				// list. Name matching ignores case.
				i += rel;
				int nl = arr[i+4];
				if(nl == attrnl) {
					for(j = 0; j < attrnl;j++) 
						if(Character.toUpperCase((char)arr[i+j+5]) != Character.toUpperCase(attrn.charAt(j))) 
							continue l1;
					parent = ndoff;
					// Skip the 4-byte link, the name length byte and the name to reach the child
					// node. llavp is cleared so iteration starts at the new node's children.
					ndoff = i+5+attrnl;
					llavp = 0;
					return true;
				}
			}
		}
	  } catch (ArrayIndexOutOfBoundsException aiobe) {
		  return false;
	  } catch(Exception ex) {
		  return false;
	  }
	  return false;
  }

  /** set value portion of current nob.
  * The nob is referenced from the parent, then replaced with a new alloc.  
  * The space of the old element is released.
  */
  public void chval(byte[] newval) {
	  int len;
	  String name = "huh?";
	  Nob parentnb = (Nob)clone();
	  parentnb.ndoff = parent;
	  parentnb.parent = 0;
	  int rp, prevLLAVP, LLAVP;
	  prevLLAVP = parentnb.ndoff+1;
	  // Walk attributes in parent LL of attributes, finding the attr for ourself.
	  LLAVP = prevLLAVP + FBV(arr,prevLLAVP);
	  int newLLAVP, tail;
	  PtrLen pl = new PtrLen();
	  while(true) {
		  rp = FBV(parentnb.arr,LLAVP);
		  pl.off = LLAVP+4; 
		  findLen(pl.off,pl);
		  int oft = pl.off + pl.len;
		  // The child node begins right after the entry's counted name, so an entry is ours when
		  // that position equals ndoff. This relies on parent having been set by select or addsel.
		  if(oft == ndoff) break; // the element we want to update.
		  if(rp == 0) {
			  prt("chval: Failed to find ND "+hex(ndoff)+" for parent "+hex(parentnb.ndoff)+".");
			  parentnb.free();
			  return;
		  }
		  prevLLAVP = LLAVP; // save so it can be updated with consolidation.
		  LLAVP += rp;
	  }
	  // LLAVP and prevLLAVP point to the ones we need to update. 
	  name = new String(arr,pl.off,pl.len);
	  // A parent keeps its children: its new element gets the 5 spare bytes addsel uses for the
	  // parent header, and the header then links to the old first child.
	  int vl = (newval==null ? 0 : newval.length), oldnd = ndoff;
	  byte[] nv = newval;
	  if(arr[oldnd] == FT4) {
		  nv = new byte[5+vl];
		  if(vl > 0) System.arraycopy(newval,0,nv,5,vl);
	  }
	  newLLAVP = createLLAVP(name,nv);
	  /* reference the referencing item to the new one. */
	  PtrLen pl1 = new PtrLen();
	  findLen(newLLAVP+4,pl1); // base of new element.
	  ndoff = pl1.off + pl1.len; //the new nob offset for this obj.
	  if(arr[oldnd] == FT4) {
		  int first = FBV(arr,oldnd+1);
		  arr[ndoff] = FT4;
		  STFBV(arr,ndoff+1,first==0 ? 0 : oldnd+first-ndoff);
		  arr[ndoff+5] = FT2;
		  System.arraycopy(arr,ndoff+(5+vl>OBLMAX?11:7),arr,setLen(arr,ndoff+6,vl),vl);
	  }

	  // Splice: the new entry takes over the old one's successor (or ends the list). Then the
	  // previous link, or the parent's first-child field, points to it. Each link is relative to
	  // its own position.
	  rp = FBV(arr,LLAVP);
	  if(rp == 0) STFBV(arr,newLLAVP,0);
	  else {
		  tail = LLAVP + rp;
		  STFBV(arr,newLLAVP,tail-newLLAVP); // make ptr go to remainder of tail item.
	  }
	  STFBV(arr,prevLLAVP,newLLAVP-prevLLAVP); // make item before us go to us.
	  // Now put the old element on the free list.
	  // first find the end of the old element.
	  pl1.off = LLAVP+4; 
	  findLen(pl1.off, pl1);
	  pl1.off += pl1.len;
	  if(arr[pl1.off] == FT4) pl1.off += 5;
	  if(arr[pl1.off] == FT2) {
		  findLen(++pl1.off, pl1);
	  }
	  else {
		  pl1.off++;
		  pl1.len = 0;
	  }
	  pl1.off += pl1.len;
	  len = pl1.off - LLAVP;

	  freeSpace(LLAVP,len);
	  parentnb.free();
	  return;
  }

  /** add a new attribute to the current nob.
  * This is added at the end of the linked list.
  * If the current location does not have a 0x4, it is converted to a parent
  * keeping its original value.
  */
  public void add(String name, String val) {
	byte[] ba;
	Nob cnb;
	if(val == null) ba = new byte[0];
	else ba = val.getBytes();
	cnb = addsel(name,ba);
	cnb.free();
  }
  
  /** add a new attribute to the current nob.
  * Useful for fields which have no data value.
  */
  public void add(String name) {
	Nob cnb = addsel(name,(byte[])null);
	cnb.free();
  }

  /** add a new attribute to the current nob and return a nob selecting the new child.
  * Main use is to add a nob like 'PHONE'.
  * If the current location does not have a 0x4, it is converted to a parent
  * keeping its original value.
  */
  public Nob addsel(String name, String val) {
	byte[] ba = (val==null ? null : val.getBytes());
	return addsel(name,ba);
  }

  /** add a new attribute to the current nob and return a nob selecting the new child.
  * This is used for a nob which has no data value.
  * If the current location does not have a 0x4, it is converted to a parent
  * keeping its original value.
  */
  public Nob addsel(String name) {
	return addsel(name,(byte[])null);
  }

  /** add a new attribute to the current nob and return a nob selecting the new child.
  * Main use is to add a nob like 'PHONE'.
  * If the current location does not have a 0x4, it is converted to a parent
  * keeping its original value.
  */
  public Nob addsel(String name, byte[] val) {
	int newel, llp, next;

	// If there is no object yet, create an empty parent with no value.
	if(arr == null) {
		// Root header: FT4, a zero first-child link, and a 0 byte for no value. Everything from
		// offset 6 on goes to the free list.
		arr = new byte[100+5*(name.length()+(val==null?100:val.length))];
		arr[0] = FT4;
		STFBV(arr,1,0);
		arr[5] = 0;
		freeSpace(6,arr.length-6);
		updateCommon(arr, freeList);	
	}

	if(arr[ndoff] != FT4) {
		PtrLen pl = new PtrLen();
		value(pl);
		// The 5 spare leading bytes leave room for the parent header, so after the rewrite below
		// the value bytes already sit behind the new FT2 node. Example: a 3-byte value makes the
		// node 02 08, 5 spare bytes, then 3 data bytes, 10 bytes in all. It becomes 04, a 4-byte
		// zero link, 02 03 and the same 3 data bytes. A 246-250 byte value gets the long length form
		// here but a short one below, so it is moved down 4 bytes.
		byte[] newval = new byte[5+pl.len];
		System.arraycopy(arr,pl.off,newval,5,pl.len);
		// chval moves this node into a new element and sets ndoff to it, so the writes below go
		// into the new copy.
		chval(newval); // created new object, and now free the space.
		// Update the data at the current location, keeping the
		// same value portion.
		arr[ndoff] = FT4;
		STFBV(arr,ndoff+1,0);
		arr[ndoff+5] = FT2;
		System.arraycopy(arr,ndoff+(5+pl.len>OBLMAX?11:7),arr,setLen(arr,ndoff+6,pl.len),pl.len);
	}
	newel = createLLAVP(name, val);
	// The new entry is the tail of the list, so its link is 0 before it is hooked onto the old
	// tail.
	STFBV(arr,newel,0);
	// Walk to the end of the attr list, appending new attr to end. 
	llp = ndoff+1;
	while( (next = FBV(arr,llp)) != 0) llp += next;
	STFBV(arr,llp,newel - llp);

	// The returned clone stays on the ring until the caller calls free() on it.
	Nob cnb = (Nob)clone();
	int nl = name.length();
	cnb.parent = cnb.ndoff;
	cnb.ndoff = newel+4+(nl>OBLMAX?5:1)+nl;
	return cnb;
}  
  
  /** create linked list element: 4 byte link + counted name + value node.
  */
  public int createLLAVP(String name, byte[] val) {
	int i, newel, len;
	int nl = name.length(); // name len
	int vl = (val==null ? 0 : val.length); // val len
	// The element holds a 4-byte link, 1 name length byte, the name, the FT2 byte, 1 length byte
	// and the value: 7+nl+vl bytes, and 4 more for each long length form. Example: name "N2" with a
	// 3-byte value needs 12 bytes. The caller sets the link.
	len = 6+nl+1+vl;
	if(vl>OBLMAX) len+=4;
	if(nl>OBLMAX) len+=4;
	newel = allocSpace(len);
	byte[] ba;
	
	i = newel+4;
	i = setLen(arr,i,nl);
	ba = name.getBytes();
	System.arraycopy(ba,0,arr,i,nl);
	i += nl;
	arr[i++] = FT2;
	if(vl>OBLMAX) {
		arr[i++] = (byte)FBLCODE;
		STFBV(arr,i,vl);i+=4;
	}
	else arr[i++] = (byte)vl;
	if(vl > 0) System.arraycopy(val,0,arr,i,vl);
	return newel;
  }

  /** Enumeration compliance, true if there is another child after the last gotten one.
  */
  public boolean hasMoreElements() {
	int rp;
	// llavp 0 means nothing has been returned yet, so the walk starts at the parent's first-child
	// field at ndoff+1. A node that is not a parent has no children.
	if(llavp == 0) { // may need to look at parent.
		if(arr[ndoff] != FT4) return false;
		llavp = ndoff+1;
	}
	rp = FBV(arr,llavp);
	if(rp == 0) {
		return false;
	}
	return true;
  }

  /** Enumeration compliance, advances to the next child and returns this nob.
  */
  public Object nextElement() {
	llavp += FBV(arr,llavp);
	nameind = llavp+4;
	// ndoff moves into the child while llavp keeps the place in the sibling list, so the next call
	// continues with the next sibling. The name length is read as findLen reads it.
	PtrLen pl = new PtrLen(); findLen(nameind,pl); ndoff = pl.off+pl.len;
	return this;
  }
  
  /** return base data from an object, append to current nob. */
  public void copySub(Nob snb) {
	while(snb.hasMoreElements()) {
		snb.nextElement();
		Nob chnb = this.addsel(snb.getName(),snb.value());
		// The grandchildren are walked on a copy with llavp 0, so snb keeps its own place among
		// its siblings.
		Nob csnb = (Nob)snb.clone();
		csnb.llavp = 0;
		chnb.copySub(csnb);
		chnb.free(); csnb.free(); //current instance 'this' is not freed.
	}
  }

  /** return name of last-gotten element.
  */
  public String getName() {
	PtrLen pl = new PtrLen(); findLen(nameind,pl);
	return new String(arr,pl.off,pl.len);
  }


  /** initialize iteration through elements.
  */
  public void nextinit() {
	llavp = 0;
  }
  
  /** Advance to next item.
  */
  public boolean next() {
	int rp;
	if(llavp == 0) { // may need to look at parent.
		if(arr[ndoff] != FT4) return false;
		llavp = ndoff+1;
	}
	rp = FBV(arr, llavp);
	if(rp == 0) {
		return false;
	}
	llavp += rp;
	nameind = llavp+4;
	ndoff = nameind+1+(arr[nameind] & 0XFF);
	return true;
  }
  
  /** execute command string.
  * returns response as a stand-alone nob object.
  */
  synchronized public Nob cmdReply(String hent, String cmd) {
	return cmdReply(hent,cmd,null);
  }

  /** execute command string, with an XY holding the command code (x)
  * and receiving the response code (y).
  */
  synchronized public Nob cmdReply(String hent, String cmd, XY cmdrcObj) {
	int i, off, ln;
	Nob cmdnb = new Nob();
	ln = cmd.length();
	// 6 bytes cover the type byte and the 5-byte long length form. Each char is cut to its low 8
	// bits.
	byte[] buf = new byte[6+ln];
	buf[0] = FT2;
	if(ln > OBLMAX) {
		buf[1] = (byte)FBLCODE;
		off = 6;
		STFBV(buf,2,ln);
	}
	else {
		buf[1] = (byte)ln;
		off = 2;
	}
	for(i=0;i<ln;i++) buf[i+off] = (byte)cmd.charAt(i);
	cmdnb.arr = buf;
	return cmdReply(hent,cmdnb,cmdrcObj);
  }
  
  /** execute command nob and return the response object.
  */
  synchronized public Nob cmdReply(String hent, Nob cmdnb) {
	return cmdReply(hent,cmdnb,null);
  }
  
  /** execute command nob and return the response object.  cmdrcObj.x is sent
  * in the 2nd int of the hdr, the 2nd int of the response hdr is returned in cmdrcObj.y.
  */
  synchronized public Nob cmdReply(String hent, Nob cmdnb, XY cmdrcObj) {
	Nob respnb = null;
	int portNum, off;
	int len=0; 
	int cmdrc = (cmdrcObj==null? 0 : cmdrcObj.x);
	byte[] shdr = new byte[12]; //send & recv hdr
	if(hent == null) {
		prt("nob.cmdReply: Called with null host string!");
		return null;
	}
	try {
		// The socket stays open in this object and later calls reuse it. It is cleared when a read
		// fails, so the next call reconnects.
		if(sock == null) {
			int i;
			// The host string may carry a port after a comma, as in "host,1801"; without one, 1801
			// is used.
			if( (i = hent.indexOf(',')) != -1) {
				portNum = Integer.parseInt(hent.substring(i+1));
				hent = hent.substring(0,i);
			}
			else portNum = 1801;
			InetAddress ia = null;
			try {
				ia = InetAddress.getByName(hent);
			} catch (Exception e) {
				prt("nob.cmdReply InetAddress.getByname '" + hent + "': " + e);
			}
			sock = new Socket(ia, portNum);
			os = sock.getOutputStream();
			is = sock.getInputStream();
		}
		// The 12-byte header is a 4-byte tag, then the command code, then the body length, both
		// big-endian. The body is the rest of arr from ndoff.
		shdr[0] = (byte)'G'; shdr[1] = (byte)'M';
		shdr[2] = (byte)'P'; shdr[3] = (byte)'\n';
		STFBV(shdr,4,cmdrc);
		len = cmdnb.arr.length - cmdnb.ndoff;
		STFBV(shdr,8,len);
		os.write(shdr);
		os.write(cmdnb.arr, cmdnb.ndoff, len);
		len = 12; off = 0;
		// read may return fewer bytes than asked for, so the loop runs until the whole header is
		// in.
		while(len > 0) {
			int i;
			if((i = is.read(shdr,off,len)) < 0) {
				prt("  premature end of response GMP hdr, retrying command.");
				sock.close();
				sock = null;
				return respnb; // null 
			}
			len -= i; off += i;
		}
		// shdr[0] - [3] had the protocol, 4-7 have the STFBV, and 8-11 are another STFBV
		if(cmdrcObj != null) {
			cmdrcObj.y = ((shdr[4] & 0xff)<<24) + ((shdr[5] & 0xff)<<16) + 
					((shdr[6] & 0xff)<<8) + (shdr[7] & 0xff);
		}
		len = ((shdr[ 8] & 0xff)<<24) + ((shdr[ 9] & 0xff) << 16) +
		      ((shdr[10] & 0xff)<<8 ) + (shdr[11] & 0xff);
		// A length over 100000 or below zero closes the connection and returns null.
		if(len > 100000 || len < 0) {
			prt("  Nob.cmdReply response length too large "+ len);
			sock.close();
			sock = null;
			return respnb; // null
		}
		respnb = (Nob) this.clone();
		// The response gets its own array, so it leaves this ring and its free list.
		respnb.free();
		respnb.ring = respnb;
		respnb.freeList = respnb.totalFree = 0;
		respnb.arr = new byte[len];
		off = 0;
		while(len > 0) {
			int i;
			if((i = is.read(respnb.arr,off,len)) < 0) throw new java.io.IOException("Premature end"+
				" of "+respnb.arr.length+" byte obj, need "+len+" more.");
			len -= i; off+=i;
		}
		// The response array holds one object starting at offset 0.
		respnb.ndoff = respnb.llavp = respnb.nameind = 0;
	} 
	catch(NegativeArraySizeException nase) {
		prt("  Nob.cmdReply: Negative Array Size "+len+".");
	}
	catch(UnknownHostException uhe) {
		prt("  Nob.cmdReply: Unknown host '" + hent + "'.");
	}
	catch(IOException ioe) {
		prt("  Nob.cmdreply: IOexception '" + ioe + "' for host " + hent + ".");
		sock = null;
		respnb = null;
	}
	catch(NullPointerException npe) {
		prt("  Nob.cmdreply Null ptr: "+npe);
		npe.printStackTrace();
	}
    catch(RuntimeException re) {
    	re.printStackTrace();
        prt("  Nob.cmdreply RunTimeException: " + re.getMessage());
    }
    catch(Exception ex) {
    	ex.printStackTrace();
        prt("  Nob.cmdreply Exception: " + ex.getMessage());
    }
	return respnb;
  }

	public void put() {
		// Only the packed length is written to the file.
		int objLen = pack();
		String fid = MPOBJDIR.concat(oid);
		try (FileOutputStream fos = new FileOutputStream(fid)) {
			fos.write(arr,0,objLen);
		} catch (Exception ex) {
			prt("Nob.put: Error writing '" + fid + "', " + ex);
		}
	}

  /** pack object, return number of bytes to store/send. */
  public int pack() {
	  if(arr == null) return 0;
	  int fp = freeList;
	  int totalFree = 0;
	  while(fp != 0) {
		  totalFree += FBV(arr,fp+4);
		  fp = FBV(arr,fp);
	  }
	  // The buffer size less every block on the free list.
	  byte[] newarr = new byte[arr.length- totalFree];
	  Nob nb = (Nob)clone();
	  // The whole object is packed, from the root, wherever this one stands.
	  nb.ndoff = nb.llavp = 0;
	  PtrLen pl = new PtrLen();
	  pl.len = 0;
	  pl.off = 0;
	  newarr[pl.off++] = FT4;
	  pl.off += 4;
	  PtrLen initVal = new PtrLen();
	  nb.value(initVal);
	  if(initVal.len == 0) {
		  newarr[pl.off++] = 0;
	  }
	  else {
		  // A root value is copied together with all bytes from offset 0 to its end.
		  pl.off = initVal.off + initVal.len;
		  System.arraycopy(arr,0,newarr,0,pl.off);
	  }
	  // Children are relinked starting from the root's first-child field at offset 1.
	  nb.packLevel(newarr,pl,1,0);
	  nb.free();
	  // Every clone now sees the packed array and an empty free list. The return value counts the
	  // bytes actually written.
	  updateCommon(newarr, 0); // update local and common pool.
	  return pl.off;
  }
  
  void packLevel(byte[] newarr, PtrLen pl, int prevLLAVP, int indent) {
	  PtrLen vpl = new PtrLen();
	  int childPLLAVP;
	  while(hasMoreElements()) {
		  nextElement();
		  STFBV(newarr,prevLLAVP,pl.off-prevLLAVP);
		  prevLLAVP = pl.off;
		  pl.off += 4;
		  byte[] name = getName().getBytes();
		  pl.off = setLen(newarr,pl.off,name.length);
		  System.arraycopy(name,0,newarr,pl.off,name.length);
		  pl.off += name.length;
		  value(vpl);
		  // A parent header is written only when the node has children. A parent with an empty
		  // child list is packed as a plain value node.
		  if(arr[ndoff] == FT4 && FBV(arr, ndoff+1) != 0) {
			  newarr[pl.off++] = FT4;
			  childPLLAVP = pl.off;
			  pl.off += 4;
		  }
		  else childPLLAVP = 0;
		  if(vpl.len == 0) {
			  newarr[pl.off++] = 0;
		  }
		  else {
			  newarr[pl.off++] = FT2;
			  pl.off = setLen(newarr,pl.off,vpl.len);
			  System.arraycopy(arr,vpl.off,newarr,pl.off,vpl.len);
			  pl.off += vpl.len;
		  }
		  Nob nb = (Nob)clone();
		  nb.llavp = 0;
		  nb.packLevel(newarr, pl, childPLLAVP, indent+1);
		  nb.free();
	  }
	  // Ends the list just written. prevLLAVP 0 means the node got no child-list field.
	  if(prevLLAVP != 0) STFBV(newarr, prevLLAVP, 0);
  }

  /** close socket connection. */
  public void closeSocket() {
	if(sock != null) {
		try { sock.close(); } catch(IOException ioex) { }
		sock = null;
	}
  }
  
  /** debug list of object. */
  public void list() {
	list(2);
  }

  /** debug list of object. */
  public void list(int indent) {
	Nob nb = null;
	try {
		nb = (Nob)clone(); // created a disconnected nob tied to the buf,
		nb.listInner(indent);
	} catch(NullPointerException npe) { }
	nb.free();
  }

  // list attributes and values only.
  public void listInner(int indent) {
	// Capping the indent keeps the substring within indstr.
	if(indent > 20) indent = 20;
	System.out.print(indstr.substring(0,(indent*2)));
	if(nameind != 0) System.out.print(new String(arr, nameind+1, arr[nameind])+": ");
	System.out.print("'"+new String(value())+"'\n");
	this.llavp = 0;
	while(hasMoreElements()) {
		this.nextElement();
		if(arr[ndoff] == FT4) {
			Nob nb = (Nob)this.clone();
			nb.llavp = 0;
			nb.listInner(indent+1);
			nb.free();
		}
		else {
			prt("  "+indstr.substring(0,(indent*2)) + new String(arr,nameind+1,arr[nameind]) +": '"+ (new String(value())) +"'");
		}
	}
  }

  /** common debug dump of object. */
  public String toString() {
	return "Nob " + hex(this.hashCode()) + " arr " + (arr==null?"null":(hex(arr.hashCode())) + 
		" len "+(hex(arr.length))) + 
		" ndoff "+hex(ndoff) + " llavp "+ hex(llavp) + " nind "+hex(nameind)+
		" sock "+ sock + " is " + (is==null? "null" : hex(is.hashCode())) + 
			" os "+ (os==null ? "null" : hex(os.hashCode()));
  }
  
  /** find value start, return offset of the value data of the current nob,
  * or -1 if it has no value node.
  */
  public int findVal() {
	int ind = arr[ndoff] == FT4 ? ndoff + 5 : ndoff;
	if(arr[ind++] != FT2) return -1;
	// Length bytes of 254 and up mean a 4-byte length follows. Returns -1 when there is no value
	// node, including the single 0 byte of an empty value.
	if((arr[ind++] & 0xff) >= FBLCODE) ind+=4;
	return ind;
  }
  
  /** determine len of item at off.
  *   Set pl 'off' to the start of the data and 'len' to its length.
  */
  public void findLen(int off, PtrLen pl) {
	pl.len = arr[off++] & 0XFF;
	if(pl.len >= FBLCODE) {
		pl.len = FBV(arr, off);
		off += 4;
	}
	pl.off = off;
	return;
  }
  
  /** set len in current item and return offset of value.
  */
  public int setLen(byte[] arr, int off, int len) {
	if(len > OBLMAX) {
		arr[off++] = (byte)FBLCODE;
		STFBV(arr,off,len);
		off+=4;
	}
	else arr[off++] = (byte)len;
	return off;
  }

  /** Allocate buffer space for some bytes from the freelist, growing the buffer if needed.
  */
  synchronized int allocSpace(int len) {
	int p, el, bumpSize;
	int prev;
	// A block smaller than MES could not be put back on the free list later.
	if(len < MES) len = MES;
	while(true) {
		prev = 0;
		for(p = freeList;p > 0; p = FBV(arr,p)) { 
			el = FBV(arr,p+4);
			if(el >= len) {
				totalFree -= el;
				if(prev == 0) {
					freeList = FBV(arr,p);
					updateCommon(arr, freeList);
				}
				else STFBV(arr,prev,FBV(arr, p)); // unlink the found block
				// First fit. The remainder is split off only when at least MES bytes are left;
				// otherwise the whole block is handed out and the extra bytes stay unused inside
				// the element.
				if(el >= len+MES) freeSpace(p+len,el-len);
				return p;
			}
			prev = p;
		}
		bumpSize = arr.length / 2;

		if(bumpSize < len) bumpSize = len;
		byte[] newarr = new byte[arr.length + bumpSize];
		System.arraycopy(arr,0,newarr,0,arr.length);
		updateCommon(newarr, freeList);
		// updateCommon has already swapped arr for the grown copy, so arr.length is the new size
		// here and arr.length-bumpSize is the old end. The whole added tail becomes one free
		// block, and the loop then retries. Example: 200 bytes grow by 100 to 300, giving a
		// 100-byte block at 200.
		freeSpace(arr.length-bumpSize,bumpSize);
	}
  }
  
  /** Show freelist. */
  String showFreeList() {
	StringBuffer sb = new StringBuffer("freeList ");
	int fp = freeList;
	int next = 0, len = 0, tail;
	while(fp != 0) {
		sb.append(hex(fp)); sb.append("-");
		if(fp+MES > arr.length || fp < 0) {
			sb.append("outOfRange-"); sb.append(hex(arr.length));
			break;
		}
		next = FBV(arr,fp);
		len = FBV(arr,fp+4);
		sb.append(hex(next)); sb.append("-"); sb.append(hex(len)); sb.append(", ");
		if(next < 0 || next > arr.length) prt("  'next' at "+hex(fp)+" = "+hex(next)+" and is invalid.");		
		if(len < MES|| fp+len> arr.length) prt("  'len' at "+hex(fp)+" = "+hex(len)+" and is invalid.");		
		tail = next;
		while(tail != 0) {
			int tn = FBV(arr,tail);
			int tl = FBV(arr,tail+4);
			if(tail == tn) {
				prt("  self reference!! "+hex(tail)+" points to its self.");		
				return sb.toString();
			}
			if(tail < fp+len && tail+tl> fp) //after this element, but starts before end of element
				prt("  overlap! "+hex(fp)+"/"+hex(len)+" overlaps "+hex(tail)+"/"+hex(tl));			
			tail = tn;
		}
		fp = next;
	}
	return sb.toString();
  }

  /** Free space of size len.
  FreeList is also updated in all clones of the common obj pool.
  Goes at head of list.
  */
  synchronized void freeSpace(int off, int len) {
	// The old head is stored before updateCommon replaces it, which pushes the block onto the
	// front of the list. Free-list links are absolute offsets, unlike the relative links in the
	// tree. 0 ends the list, which works because offset 0 always holds the root type byte.
	STFBV(arr, off, freeList); // maintains chain, even if not moved off.
	updateCommon(arr, off);
	// A block must hold its 4-byte next link and its 4-byte length, so anything smaller is
	// recorded as 8.
	if(len < MES) len = MES;
	STFBV(arr,off+4,len);
	totalFree += len;
  }

  /** Clone maintains a ring of objects, which are the same, but different. */
  public Object clone() {
	Nob nb;
  	try {
		nb = (Nob)super.clone();
		// super.clone copies ring, so the copy points at this object's old successor, and this
		// then points at the copy. That splices the copy into the ring right after this. Every
		// clone shares arr and must be released with free() to leave the ring.
		ring = nb;
  	} catch(CloneNotSupportedException ex) {
		nb = null;
	}
	return nb;
  }
  
  
  /** Update all of the clones we know about.
  */
  void updateCommon(byte[] newarr, int newFreeList) {
  	// Starts at the successor and stops after this, so every ring member, this included, gets the
  	// same array and free-list head. Growing or packing replaces arr, and a clone left holding the
  	// old array would read stale data.
  	Nob r = ring;
  	while(true) {
  		r.arr = newarr;
  		r.freeList = newFreeList;
  		if(r == this) break;
  		r = r.ring;
  	}
  }

  void free() {
	Nob r = ring;
	int limit = 500;
	// Finds the member whose successor is this and links it past this. The limit ends the search
	// on a broken ring.
	while (limit-- > 0) {
		if(r.ring == this) {
			r.ring = ring;
			return;
		}
		r = r.ring;
	}
	if(limit <= 0) prt("!!!nob.free: Nob "+hex(hashCode())+" was not on the same ring as "+hex(r.hashCode())+".");
  }
  
  /** debug count & dump of ring of clones. */
  public int showRing() {
  	Nob r = ring;
  	int i;
  	StringBuffer sb = new StringBuffer();
  	String tok;
  	for(i=0;i<1000;i++) {
  		tok = hex(r.hashCode());
		sb.append("        ".substring(0, 8 - tok.length() ) + tok);
  		r = r.ring;
  		if(r == this) break;
  	}
  	prt(sb.toString());
  	return i;
  }

  /**
   * Big-endian 32-bit read. Example: bytes 00 00 01 2C give 300.
   */
  public static int FBV(byte[] arr,int i) {
  	return ((arr[i  ]&0xff)<<24) + ((arr[i+1]&0xff)<<16) +
			 ((arr[i+2]&0xff)<<8) + (arr[i+3]&0xff);
  }
	
  /**
   * Index errors are printed, not thrown, and any bytes already written stay in place.
   */
  public static void STFBV(byte[] arr,int off, int i) {
	try {
		arr[off++] = (byte)((i >> 24) & 0XFF);
		arr[off++] = (byte)((i >> 16) & 0XFF);
		arr[off++] = (byte)((i >> 8)  & 0XFF);
		arr[off]   = (byte)(i & 0XFF);
	} catch(Exception ex) {
    	prt("nob.STFBV: "+hex(arr.length)+" "+hex(off)+" "+ex);
    	ex.printStackTrace();
    }
  } 
  
  public static void db(String s) {
	// debug output is disabled.
  }
  
  public static void prt(String s) {
	System.out.println(s);
  }
  public static String hex(int i) {
  	return Integer.toHexString(i);
  }
} // end class Nob
