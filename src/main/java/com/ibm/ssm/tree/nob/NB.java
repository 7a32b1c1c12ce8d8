package com.ibm.ssm.tree.nob;

import com.ibm.ssm.SSMutil;
import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.DefaultTreeImpl;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.TrunkFactory;

public class NB extends DefaultTreeImpl{

	public int nbIndex;

	public Bytes npl = new Bytes();
	public Bytes vpl = new Bytes();
	
	public static final int lineLength=79;
	static final String indstr = "                                                                                         ";
	public static final Bytes nullBytes = new Bytes();

	// Insert modes
	public static final int insSibling = 4;
	public static final int insChild = 0;
	public static final int insFirst = 2;
	public static final int insLast = 0;
	public static final int insBefore = 2;
	public static final int insAfter = 0;
	public static final int insSelect = 1;

	// Constructor
	public NB(){
		this(new Nobr());
	}
	/** Constructor pick up object from shared memory 
	 * @param oid object id of an existing object */
	public NB(String oid){
		Tree tr = SSMutil.getObj(oid);
		if(tr==null){
			tr = TrunkFactory.newTree();	// Must make a new object
			tr.getTrunk().setOid(oid);	  // Give it the OID we want
		}
		
		nbIndex = ((NB)tr).nbIndex;
		trunk = ((NB)tr).trunk;			// Share the object's trunk
	}

	/** Constructor
	 * @param trunkarg the trunk object to use */
	public NB(Nobr trunkarg){
		trunk = trunkarg;
		// Each NB owns one nbArr slot holding the offset of its selected node. Slot 0 holds the
		// root offset, and -2 marks a free slot.
		nbIndex = ((Nobr)trunk).allocateNB();
		((Nobr)trunk).nbArr[nbIndex] = ((Nobr)trunk).nbArr[0];
	}

	// Used to clone object (get a different reference)
	public Object clone(){
		NB nb;
		if(trunk == null){		// No trunk: start a new tree
			nb = new NB();
		}
		else{
			nb = new NB((Nobr)trunk);   // We're cloning ourselves
			// Cloning a released NB frees the new slot and keeps the old negative index, so the
			// clone is also invalid.
			if(nbIndex >=0)
				((Nobr)trunk).nbArr[nb.nbIndex] = ((Nobr)trunk).nbArr[nbIndex];
			else{
				((Nobr)nb.trunk).nbArr[nb.nbIndex] = -2;
				nb.nbIndex = nbIndex;
			}
		}
		return nb;
	}

	public boolean equals(Object o){
		boolean rc=false;
		if(o instanceof NB){
			NB t = (NB)o;
			// Equal when both share a trunk and select the same node offset.
			if(trunk.equals(t.trunk) && ((Nobr)trunk).nbArr[nbIndex] == ((Nobr)t.trunk).nbArr[t.nbIndex]){
				rc=true;
			}
		}
		return rc;
	}

	public void pointTo(Tree newNB){
		// Release the old slot before taking one in the new trunk.
		if(nbIndex != -2) release();  // -2 means already released
		trunk = newNB.getTrunk();
		nbIndex = ((Nobr)trunk).allocateNB();
		synchronized(trunk){
			((Nobr)trunk).nbArr[nbIndex] = ((Nobr)trunk).nbArr[((NB)newNB).nbIndex];
		}
	}  
	
	public void pointTo(Trunk t){
		if(validTree()) release(); // Trunk release
		trunk = t;
		nbIndex = ((Nobr)trunk).allocateNB();
		synchronized(trunk){
			((Nobr)trunk).nbArr[nbIndex] = ((Nobr)trunk).nbArr[0];
		}
		
	}
	/** Release the marker - safe to call if not set */
	public void release(){
		if(trunk == null);
		else if(nbIndex < 0){
			prt("!! NB.release called on NB with nbIndex of "+nbIndex +"!");
			prt(Ribo.callStack());
		}
		else ((Nobr)trunk).nbArr[nbIndex] = -2;  // Free nbArr slot
		// Always set, even with no trunk, so a second call does nothing.
		nbIndex = -2;
	}
	/** Tell if this object is valid
	 * @return true if the object points to a valid Nobr */
	public boolean validTree(){
		return trunk != null && ((Nobr)trunk).arr != null && nbIndex >= 0 ;
	}
	
	public boolean select(String name){
		byte[] ba = name.getBytes();
		return select(ba,0, ba.length);
	}
	public boolean select(Bytes name){
		if(name == null) return false;
		return select(name.arr, name.off, name.end-name.off);
	}
	public boolean select(byte[] nameArr, int nameOff, int nameLen){
		boolean ret = false;
		int ind = 0;
		int rp = 0;
		synchronized(trunk){
			try{
				ind = ((Nobr)trunk).nbArr[nbIndex];
				int ft = ((Nobr)trunk).arr[ind+4];
				// Only an untyped node with a child ring is scanned here; typed nodes go to NBJ.
				if((ft & 12) == 4){     	// Look for a child
					int nind; 
					// Start at the ring head so the first step of the loop lands on the first
					// child. An empty ring points to itself, and its zero flag ends the loop at
					// once.
					ind -= 5;  		// Backup to first's previous brother
					while(true){
						rp = Nobr.FBV(((Nobr)trunk).arr,ind);
						ind += rp;
						if(((Nobr)trunk).arr[ind+4] == 0) break;  // last brother, couldn't find it
						ft = ((Nobr)trunk).arr[ind+4];
						nind = ind + 5;
						int nlen;
						int nll;
						if((ft & 2) == 2){
							nlen = Nobr.FBV(((Nobr)trunk).arr,nind);
							nll=4;
						}
						else{
							nlen = ((Nobr)trunk).arr[nind] & 0xff;
							nll=1;
						}
						if(nlen == nameLen);
						else continue;
						
						// Compare names
						nind += nll;
						boolean match = true;
						while(--nlen >= 0){
							int oNC = ((Nobr)trunk).arr[nind+nlen];
							int aNC = nameArr[nameOff+nlen];
							// A stored byte matches if it equals the requested byte or its
							// uppercase form does. So an uppercase request finds a lowercase
							// stored name, but a lowercase request does not find an uppercase one.
							if(oNC != aNC && Character.toUpperCase((char)oNC) != aNC){
								match = false;
								break;
							}
						}
						if(!match) continue; // Name does not match.
						((Nobr)trunk).nbArr[nbIndex] = ind;
						ret = true;
						break;
					}	// scanning for matching name
				}
				else if((ft&8)==8){
					ret = NBJ.select(this, new String(nameArr,nameOff,nameLen));
				}
			}
			catch(Exception ex){
				prt("NB.select ex: "+ex+"\n"+SSMutil.stackTrace(ex));
				prt("  ind="+ind+", rp="+rp+", ind-rp="+(ind-rp));
			}
		}
		return ret;
	}
	public boolean hasChildren(){
		synchronized(trunk){
			int ft;
			int ind = ((Nobr)trunk).nbArr[nbIndex];
			ft = ((Nobr)trunk).arr[ind+4];
			return ((ft&4)==4) && Nobr.FBV(((Nobr)trunk).arr,ind-5) != 0;
		}
	}
	/** After prepChildScan, you may call next() */
	public boolean prepChildScan(){
		boolean rc;
		synchronized(trunk){  // Keep out other threads;
			int ft = ((Nobr)trunk).arr[((Nobr)trunk).nbArr[nbIndex]+4];
			// With a ring, the position moves to the ring head so next() steps onto the first
			// child.
			if((ft & 4) == 4){
				((Nobr)trunk).nbArr[nbIndex] -= 5;
				rc = true;
			}
			else{
				((Nobr)trunk).nbArr[nbIndex] = -((Nobr)trunk).nbArr[nbIndex];
				rc = false;
			}
		}
		return rc;
	}
	public boolean next(){
		synchronized(trunk){
			if(((Nobr)trunk).nbArr[nbIndex] <= 0){
				((Nobr)trunk).nbArr[nbIndex] = -((Nobr)trunk).nbArr[nbIndex];
				return false;
			}
			return nextSibling();
		}
	}
	/** Move to the next sibling in the ring; false at the end of the ring */
	public boolean nextSibling(){
		try{
			int ind; 
			boolean rc;
			int rp;
			synchronized(trunk){
				ind = ((Nobr)trunk).nbArr[nbIndex];
				rp = Nobr.FBV(((Nobr)trunk).arr,ind);
				ind += rp;
				// At the ring head (zero flag) the marker stays on the last item. After a full
				// scan it is left on the last child, or on the ring head if the ring was empty.
				if(rp == 0 || ((Nobr)trunk).arr[ind+4] == 0){
					rc = false;
				}
				else{
					((Nobr)trunk).nbArr[nbIndex] = ind;   // move the ring pointer to the new item
					rc= true;
				}
				return rc;
			}
		}
		catch(Exception ex){
			prt("  NB.nextSibling dumping object.  ex: "+ex+"\n"+SSMutil.stackTrace(ex));
			Nobr.dumpit(trunk);
			return false; 
		}
	}
	public boolean previousSibling() {
		int ind, prevInd, origInd;
		boolean rc;
		synchronized(trunk){
			origInd = ((Nobr)trunk).nbArr[nbIndex];
			ind = origInd;
			// Walk once around the ring; the item whose link returns to the start is the previous
			// one. If that item is the ring head, there is no previous sibling.
			do{
				prevInd = ind;
				rc = (ind += Nobr.FBV(((Nobr)trunk).arr,ind)) == origInd;
			}while(!rc);
			if(((Nobr)trunk).arr[prevInd+4] == 0)rc = false;
			else{
				((Nobr)trunk).nbArr[nbIndex] = prevInd;
				rc = true;
			}
			return rc;
		}
	}
	public boolean firstChild(){
		boolean rc;
		synchronized(trunk){
			int ind = ((Nobr)trunk).nbArr[nbIndex];
			if((((Nobr)trunk).arr[ind+4] & 4) == 4){
				int chptr = Nobr.FBV(((Nobr)trunk).arr,ind-5);
				if(chptr == 0)rc = false;
				else{
					((Nobr)trunk).nbArr[nbIndex] = ind-5+chptr;
					rc = true;
				}
			}
			else rc = false;
			return rc;
		}
	}
	public boolean lastChild(){	
		boolean rc = firstChild();
		if(rc)
			while(nextSibling())
			{}
		return rc;
	}

	public boolean parent(){
		synchronized(trunk){
			int ind = ((Nobr)trunk).nbArr[nbIndex];
			int rp;
			// Bounds the walk so a broken ring cannot loop forever.
			int limitLooping = 30000;		// Guard against a broken ring
			boolean rc;
			do{
				if(--limitLooping == 0){
					prt("ERROR, infinite loop in "+getTrunk().getOid()+" "+ind);
					rc=false;
					break;
				}
				// A zero link is only followed to a parent when this position is itself a ring
				// head (zero flag). Otherwise, for example at the root, there is no parent.
				if((rp = Nobr.FBV(((Nobr)trunk).arr,ind)) == 0){
					if(((Nobr)trunk).arr[ind+4] == 0){
						((Nobr)trunk).nbArr[nbIndex] = ind+5;
						rc = true;
					}
					else
						rc = false;
					return rc;
				}
				ind += rp;
				// Reaching the ring head means the parent node starts 5 bytes further on.
				if(((Nobr)trunk).arr[ind+4] == 0){
					((Nobr)trunk).nbArr[nbIndex] = ind+5;
					rc = true;
					break;
				}
			}while(true);
			return rc;
		}
	}

	/** Move to the root node - this is not the same as going to topmost parent.
	 * This method simply points the NB at top of the arr */
	public Tree root(){           
		synchronized(this){	
			((Nobr)trunk).nbArr[nbIndex] = ((Nobr)trunk).nbArr[0];
		}
		return this;
	}
	public boolean inheritMulti(String initialObj, String expr){prt("UIF NB.inheritMulti"); return false;}
	
	/** Not implemented; always returns false */
	public boolean ascend(String initialObj, String expr){
		prt("UIF NB.ascend");
		return false;
	}
	public String name(){
		findNVInd(((Nobr)trunk).nbArr[nbIndex],npl,vpl);
		return new String(npl.arr,npl.off,npl.length());
	}
	public Bytes nameBytes(Bytes b){
		findNVInd(((Nobr)trunk).nbArr[nbIndex],b,vpl);
		return b;
	}
	public String value(){
		try{
			findNVInd(((Nobr)trunk).nbArr[nbIndex],npl,vpl);
			return new String(vpl.arr,vpl.off,vpl.length());
		}catch(Exception ex){return null;}
	}
	public Bytes valueBytes(Bytes b){
		findNVInd(((Nobr)trunk).nbArr[nbIndex],npl,b);
		return b;		
	}

	/**
	 * On success b is set to view the trunk array, not a copy. When the name is not found, null is
	 * returned and b is left unchanged.
	 */
	public Bytes valueBytes(String name, Bytes b){	
		NB nb = (NB)clone();
		if(nb.select(name)){
			nb.findNVInd(((Nobr)nb.trunk).nbArr[nb.nbIndex],nb.npl,nb.vpl);
			b.arr = nb.vpl.arr;
			b.off = nb.vpl.off;
			b.end = nb.vpl.end;
		}
		else{
			b = null;
		}
		nb.release();
		return b;
	}

	/** Return the value of the named child.  Returns null if not found */
	public String value(String name){
		NB nb = (NB)clone();
		String str;
		if(nb.select(name)){
			str = nb.value();
		}
		else{
			str = null;
		}
		nb.release();
		return str;
		
	}
	public int add(String name , String value){
		return add(name==null?null:name.getBytes(), value==null?new byte[0]:value.getBytes());
	}
	public int add(byte[] name, byte[] value){
		return add(name,0,name==null?0:name.length, value,0,value == null?0:value.length);
	}
	public int add(Bytes name, Bytes value){
		if(name == null) name = new Bytes();
		if(value == null) value = new Bytes();
		return add(name.arr, name.off, name.length(), value.arr, value.off, value.length());
	}
	/**
	 * The node is appended as the last child. Without a child ring the current node is rebuilt
	 * first, and that moves it.
	 */
	public int add(byte[] name, int nameOff, int nameLen, byte[] value,int valueOff, int valueLen){
		int newn = createNode(false, name,nameOff,nameLen, value,valueOff,valueLen);
		synchronized(trunk){
			int here = ((Nobr)trunk).nbArr[nbIndex];
			if((((Nobr)trunk).arr[here+4] & 4) == 0)
				here = addChildRing(here);
			here -= 5;	// Backup to link
			int next;
			while(true){
				// The last link is the one whose next item has the zero flag of the ring head. For
				// an empty ring that is the head itself.
				if(((Nobr)trunk).arr[(next = here + Nobr.FBV(((Nobr)trunk).arr,here)) +4] == 0){
					linkHere(newn,here);
					break;
				}
				here = next;
			}
			return newn;
		}
	}
	public int insert(byte[] name, int nameOff, int nameLen, byte[] value,int valueOff, 
	int valueLen, int mode){
		int newn = createNode(false, name,nameOff,nameLen,value,valueOff, valueLen);
		return insert(newn,mode);
	}
	public int insert(int newn, int mode){
		synchronized(trunk){
			int here = ((Nobr)trunk).nbArr[nbIndex];

			// Mode bits: insSibling=4, insFirst/insBefore=2, insSelect=1. The zero-valued
			// constants name the defaults: child, last, after.
			if((mode & insSibling) == insSibling){
				if((mode&insBefore)==insBefore)
					here = previousLink(here);
			}
			else{			// Insert as a child
				if((((Nobr)trunk).arr[here+4] & 4) == 0)
					here = addChildRing(here);
				here -= 5;	// Backup to link
				// First child: link right after the ring head.
				if((mode&insFirst)==insFirst);
				else{
					while(true){
						int next;
						if(((Nobr)trunk).arr[(next = here + Nobr.FBV(((Nobr)trunk).arr,here)) +4] == 0){
							break;
						}
						here = next;
					}
				}	
			}
			linkHere(newn,here);
			if((mode & insSelect) == insSelect)
				((Nobr)trunk).nbArr[nbIndex] = newn;	// leave pointer at new item
			return newn;
		}
	}


	public int insert(String name, String value, int mode){
		byte[] nameBa = name.getBytes();
		byte[] valueBa = value.getBytes();
		return insert(nameBa, 0, nameBa.length, valueBa, 0, valueBa.length, mode);
	}
	public void addSelect(String name, String value){
		((Nobr)trunk).nbArr[nbIndex] = add(name,value);
	}
	public void addSelect(byte[] nameArr, int nameOff, int nameLen, byte[] valueArr, int valueOff, int valueLen){
		((Nobr)trunk).nbArr[nbIndex] = add(nameArr,nameOff,nameLen,valueArr,valueOff, valueLen);
	}
	public void addSelect(Bytes name, Bytes value){
		if(name == null) name= new Bytes("");
		if(value == null) 
			((Nobr)trunk).nbArr[nbIndex] = add(name.arr, name.off, name.end-name.off, null, 0,0);
		else
			((Nobr)trunk).nbArr[nbIndex] = add(name.arr, name.off, name.end-name.off, value.arr, value.off, value.end - value.off);
	}
	public void insertBefore(String name, String value){
		if(name == null) name = "";
		if(value == null) value = "";
		byte[] nameBa = name.getBytes();
		byte[] valueBa = value.getBytes();
		insert(nameBa,0,nameBa.length, valueBa,0,valueBa.length, insSibling|insBefore|insSelect);
	}
	public void insertAfter(String name, String value){
		if(name == null) name = "";
		if(value == null) value = "";
		byte[] nameBa = name.getBytes();
		byte[] valueBa = value.getBytes();
		insert(nameBa,0,nameBa.length, valueBa,0,valueBa.length, insSibling|insAfter|insSelect);
	}
	/** Change the type - it is untyped when created.  If typeArg is true
	 * the node is marked typed, meaning its name-value is in NBJ format. 
	 * This method does not verify that it is in Json format.
	 * @param typeArg true to make it typed
	 * @return true if it was previously typed.
	 */
	public boolean setTyped(boolean typeArg){
		boolean oldType;
		int fti;
		synchronized(trunk){
			// The flag byte sits 4 bytes past the node offset. Example: flag 0x5C cleared gives
			// 0x5C & 0xF7 = 0x54.
			fti = ((Nobr)trunk).nbArr[nbIndex]+4;
			oldType = (((Nobr)trunk).arr[fti] & 8) == 8;
			if(typeArg){
				((Nobr)trunk).arr[fti] |= 8;
			}
			else{
				((Nobr)trunk).arr[fti] &= 0xf7;
			}
		}
		return oldType;
	}
	/** Select the name / value pair or create it if not found
	 * @param name name to select or create
	 * @param value value to set
	 * @return true if it already existed, false if created
	 */
	public boolean selCreate(Bytes name, Bytes value ){
		synchronized(this){
			boolean found;
			if(name == null) name = new Bytes();
			if(select(name.arr,name.off,name.end-name.off)){
				found = true;
				if(value == null) changeValue((byte[]) null, 0, 0);
				else				
					changeValue(value.arr, value.off, value.end - value.off);
			}
			else{
				addSelect(name, value);
				found = false;
			}
			return found;
		}
	}
	public void changeValue(String value){
		if(value == null){
			changeValue((byte[]) null, 0, 0 );
		}
		else{
			byte[] ba = value.getBytes();
			changeValue(ba, 0, ba.length);
		}
	}
	public void changeValue(Bytes v){
		if(v == null) changeValue((byte[]) null, 0, 0);
		else changeValue(v.arr, v.off, v.end - v.off);
	}

	/**
	 * Nodes do not grow in place. A new node is built with the same name and ring flag, linked in
	 * place of the old one, and then the old one is freed. The new node carries only the ring and
	 * length bits.
	 */
	public void changeValue(byte[] valueArr, int valueOff, int valueLen){
		if(valueLen < 0) return;   // Negative length: nothing to do
		synchronized(trunk){
			int oldn = ((Nobr)trunk).nbArr[nbIndex];
			findNVInd(oldn, npl,vpl);
			boolean hasChildRing = (((Nobr)trunk).arr[oldn+4]&4) == 4;
			int newn = createNode(hasChildRing, npl.arr,npl.off, npl.length(), valueArr,valueOff, valueLen);
			replaceNode(newn,oldn);
			((Nobr)trunk).freeNode(oldn);
		}
	}
	public void changeName(byte[] nameArr, int nameOff, int nameLen){
		if(nameLen < 0) return;    // Negative length: nothing to do
		synchronized(trunk){
			int oldn = ((Nobr)trunk).nbArr[nbIndex];
			findNVInd(oldn, npl,vpl);
			boolean hasChildRing = (((Nobr)trunk).arr[oldn+4]&4) == 4;
			int newn = createNode(hasChildRing, nameArr,nameOff, nameLen, vpl.arr,vpl.off, vpl.length());
			replaceNode(newn,oldn);
			((Nobr)trunk).freeNode(oldn);
		}
	}
	/** Delete the currently selected node and its children.  Select moves to the 
	 * next node in the ring. */
	public boolean delete(){
		boolean rc=true;
		synchronized(trunk){
			int rp;
			int off = ((Nobr)trunk).nbArr[nbIndex];
			// Read the next position before any links change.
			int next = off + Nobr.FBV(((Nobr)trunk).arr,off);
			int x = off;
			while(true){
				rp = Nobr.FBV(((Nobr)trunk).arr,x);
				if(rp == 0){
					prt("NB.delete: Can't find prev sibling, encountered null link");
					rc=false;
					return rc;
				}
				else if(x + rp == off)
					break;
				x += rp;
			}
			int prev = x;
			// Example: prev at 100, next at 160 gives link 60. Zero means prev and next are the
			// same ring head, so the deleted node was the only child.
			rp = next - prev;			// new relative pointer
			Nobr.STFBV(((Nobr)trunk).arr,prev, rp);
			if(rp == 0)
				rc=false;
			// The deleted node was last in the ring, so the marker is left on the ring head rather
			// than a sibling.
			if(((Nobr)trunk).arr[next+4] == 0){
				rc = false;
			}
			((Nobr)trunk).nbArr[nbIndex] = next;  // set new object location
			// Now delete the kids, if any
			deleteChildren(off);
			((Nobr)trunk).freeNode(off);
		}
		return rc;
	}
	/** Free all descendants of the node at off and clear its child link */
	private void deleteChildren(int off){
		int co=0,rp=0;
		if((((Nobr)trunk).arr[off+4] & 4) == 4){
			try{
				co = off-5;
				rp = Nobr.FBV(((Nobr)trunk).arr,co);

				while(true){
					co += rp;
					if(((Nobr)trunk).arr[co+4] == 0)
						break;
					deleteChildren(co);
					// Read the sibling link before freeNode, which may reuse the node's bytes.
					rp = Nobr.FBV(((Nobr)trunk).arr,co);
					((Nobr)trunk).freeNode(co);
				}
			}
			catch(Exception ex){
				prt("NB.deleteChildren: "+off+" "+co+" "+rp+" "+(co-rp)+" ex: "+ex);
				ex.printStackTrace();
				Ribo.hexdump(((Nobr)trunk).arr,co-rp-45*4,300);
			}
			// Empties the child ring so the node can be kept without its descendants.
			Nobr.STFBV(((Nobr)trunk).arr,off-5,0);	// null the pointer
		}
	}

	public void copy(NB src){
		NB nb = (NB)clone();		// Create target NB
		synchronized(trunk){
			src.findNVInd(((Nobr)src.trunk).nbArr[src.nbIndex],npl,vpl);
			nb.addSelect(npl.arr,npl.off, npl.length(),vpl.arr,vpl.off,vpl.length());
		}
		nb.copySub(src);
		nb.release();
	}
	public void copySub(NB src){
		NB snb = (NB)src.clone();
		NB tnb = (NB)clone();
		snb.prepChildScan();
		while(snb.next()){
			// The source name and value are held in this NB's npl and vpl until addSelect copies
			// them.
			snb.findNVInd(((Nobr)snb.trunk).nbArr[snb.nbIndex],npl, vpl);	// Find source name value
			tnb.addSelect(npl.arr,npl.off, npl.length(),vpl.arr,vpl.off,vpl.length());	// Create the target copy node
			if(snb.hasChildren())
				tnb.copySub(snb);	// Do the children recursively
			// addSelect moved tnb onto the new child, so it is put back on this node before the
			// next one.
			tnb.pointTo(this);	// Point to current node again
		}
		snb.release();
		tnb.release();
	}
	
	/** Actually create a node in trunk.arr and return an int pointing to it 
	 * This does not create a link. */
	public int createNode(boolean withChildRing, byte[] nameArr, int nameStart, int nameLen, byte[] valueArr, int valueStart, int valueLen){
		int off;
		boolean nameLL = nameLen > 240;
		boolean valueLL = valueLen > 240;
		// Size = 5 (link + flag) + 5 if it has a child ring + name length field (1 byte, or 4 when
		// over 240) + name + value length field + value. Example: name 3, value 10, no ring gives
		// 5+1+3+1+10 = 20 bytes.
		off = (((Nobr)trunk).malloc(5 + (withChildRing?5:0) + (nameLL?4:1) + nameLen + (valueLL?4:1) + valueLen, 
		"A cN"+(withChildRing?" wChild":"")));
		// The ring head sits in the 5 bytes before the node: a zero link (empty ring, pointing to
		// itself) and a zero flag byte. Every ring walk stops at that zero flag, so it must stay
		// zero.
		if(withChildRing){
			((Nobr)trunk).arr[off++]=0;
			((Nobr)trunk).arr[off++]=0;
			((Nobr)trunk).arr[off++]=0;
			((Nobr)trunk).arr[off++]=0;
			((Nobr)trunk).arr[off++]=0;
		}
			
		// The node starts here: a 4-byte relative link to the next sibling, then the flag byte.
		// Base 80, plus 4 for a child ring, 2 for a long name length, 1 for a long value length.
		// The typed bit (8) is never set here.
		int p = off+4;
		((Nobr)trunk).arr[p++] = (byte)((withChildRing ? 84 : 80) + (nameLL ? 2 : 0) + (valueLL ? 1 : 0));
			// flag bits: 1=long value length, 2=long name length, 4=has child ring, 8=typed
		
		if(nameLL){
			Nobr.STFBV(((Nobr)trunk).arr,p,nameLen);
			p+= 4;
		}
		else
			((Nobr)trunk).arr[p++]=(byte)(nameLen & 0xff);
		if(nameLen > 0 && nameArr != null){
			System.arraycopy(nameArr,nameStart,((Nobr)trunk).arr,p,nameLen);
			p += nameLen;
		}
		if(valueLL){  // value length needs four bytes
			Nobr.STFBV(((Nobr)trunk).arr,p,valueLen);
			p+=4;
		}
		else
			((Nobr)trunk).arr[p++] = (byte)(valueLen & 0xff);
		if(valueLen > 0 && valueArr != null){
			System.arraycopy(valueArr,valueStart,((Nobr)trunk).arr,p,valueLen);
		}
		// The node's own link is left unset; linkHere or replaceNode writes it before the node is
		// reachable.
		return off;
	}

	/** Move the links of the node to a new node.  This does not free oldn, it
	 * relinks the rings and points nb indexes to the new node */
	private void replaceNode(int newn, int oldn){
		int abs, rp, next, prev, newc, oldc;
		synchronized(trunk){
			if((rp = Nobr.FBV(((Nobr)trunk).arr,oldn)) == 0)		// If we're pointing to ourself
				abs = newn;	
			else
				abs = oldn + rp;
			// A self-pointing old node gives the new one a zero link, keeping it self-pointing.
			Nobr.STFBV(((Nobr)trunk).arr,newn,abs-newn);	// Point new node back to next item in ring
			prev = oldn;
			while(true){		// find previous sibling and build its link
				rp = Nobr.FBV(((Nobr)trunk).arr,prev);
				if(rp == 0)
					break;
				if(prev + rp == oldn){
					Nobr.STFBV(((Nobr)trunk).arr,prev,newn-prev);
					break;
				}
				prev += rp;
			}
			// The child ring head moves with the node, so its ring is relinked the same way, which
			// keeps the children attached.
			if((((Nobr)trunk).arr[oldn+4]&4) == 4){		// copy and link the ring of children if any
				newc = newn-5;
				oldc = oldn-5;
				rp = Nobr.FBV(((Nobr)trunk).arr,oldc);

				if(rp == 0)		// If we're pointing to ourself
					abs = newc;
				else
					abs = oldc + rp;
				Nobr.STFBV(((Nobr)trunk).arr,newc,abs-newc);	// Point new node back to next item in ring
				prev = oldc;
				while(true){		// find previous sibling and fix previous item in ring
					rp = Nobr.FBV(((Nobr)trunk).arr,prev);
					if(rp == 0)
						break;
					if(prev + rp == oldc){
						Nobr.STFBV(((Nobr)trunk).arr,prev,newc-prev);
						break;
					}
					prev += rp;
				}
			}
			((Nobr)trunk).fixupNBs(newn,oldn);
		}
	}
	/**
	 * Rebuilds the node with an empty ring head; the node's offset changes.
	 */
	private int addChildRing(int old){
		int newn;
		findNVInd(old,npl,vpl);
		newn = createNode(true, npl.arr,npl.off, npl.length(), vpl.arr,vpl.off, vpl.length());

		replaceNode(newn,old);
		((Nobr)trunk).freeNode(old);
		return newn;
	}
	/**
	 * Splices off into the ring after here, using relative links. Example: here=100 with link +40
	 * (next at 140) and off=300 gives off's link 140-300=-160 and here's link 200.
	 */
	private void linkHere(int off, int here){
		int rp, ai;
		rp = Nobr.FBV(((Nobr)trunk).arr,here);
		ai = rp + here;
		Nobr.STFBV(((Nobr)trunk).arr,off,ai-off);
		Nobr.STFBV(((Nobr)trunk).arr,here,off-here);
	}
	/** Return the index of the previous link in the current nesting.  
	 * This is compared to parent() which finds the previous node which has this one as a direct descendant. */
	public int previousLink(int origInd){
		int ind = origInd;
		boolean rc;
		int prevInd;
		do{
			prevInd = ind;
			rc = (ind += Nobr.FBV(((Nobr)trunk).arr,ind)) == origInd;
		}while(!rc);
		return prevInd;	

	}
	/** Create an old-style Nob from this tree */
	public Nob exportNob(){
		Nob oldNob = new Nob();
		NB nb = (NB)clone();
		String val = nb.value();
		if(val!=null && val.length() > 0){
			byte[] ba = val.getBytes();
			oldNob.arr = new byte[100+ ba.length];
			int ind=0;
			oldNob.arr[ind] = Nob.FT4;
			Nob.STFBV(oldNob.arr,ind+1,0);
			ind+=5;
			oldNob.arr[ind++] = Nob.FT2;
			if(ba.length > Nob.OBLMAX){
				oldNob.arr[ind++] = (byte)Nob.FBLCODE;
				Nob.STFBV(oldNob.arr,ind,ba.length);
				ind+=4;
			}
			else
				oldNob.arr[ind++] = (byte)ba.length;
			System.arraycopy(ba,0,oldNob.arr,ind,ba.length);
			ind += ba.length;
			oldNob.freeSpace(ind,oldNob.arr.length - ind);				
		
		}
		exportNobLevel(nb,oldNob);
		nb.release();
		return oldNob;
	}
	private static void exportNobLevel(NB nbArg, Nob oldNob){
		NB nb = (NB)nbArg.clone();
		Nob onc;
		Bytes value = new Bytes();
		nb.prepChildScan();
		while(nb.next()){
			nb.valueBytes(value);
			// Copied out because value views the trunk array.
			byte[] valBuf = new byte[value.length()];
			System.arraycopy(value.arr,value.off,valBuf,0,value.length());
			onc = oldNob.addsel(nb.name(), valBuf);
			if(nb.hasChildren()){
				exportNobLevel(nb,onc);
			}
			onc.free();
		}
		nb.release();
	}
	/** list the object to a string, without links.
	 * @return a listing of the tree*/
	public String list(){
		return list(1,0);
	}

	public String list(int indent){
		return list(indent,0);
	}
	/** List the tree starting at the selected element 
	 * @param indent level of indentation to start at
	 * @param mode 1 for additional detail 
	 * @param maxDepth stop at this depth 
	 * @param sb the string buffer to fill */
	public void list(int indent, int mode, int maxDepth, StringBuffer sb){
		if(!validTree()){
			sb.append("(Tree not valid)\n");
			return;
		}
		synchronized(trunk){
			int ind;
		
			ind = ((Nobr)trunk).nbArr[nbIndex];
			if((mode&1)==1){
				sb.append(""+this);
				sb.append('\n');
			}
			findNVInd(ind,npl,vpl);
			if(vpl.length() > 0){//Value
				sb.append("'"+(new String(vpl.arr,vpl.off,vpl.length())+"'\n"));
			}	
			listCh(indent+1,ind,mode, maxDepth, sb);
		}

	}
	public void list(int indent, int mode, StringBuffer sb){
		list(indent,mode,999, sb);
	}
	public String list(int indent, int mode){
		StringBuffer sb = new StringBuffer();
		list(indent,mode,sb);
		return sb.toString();
	}
	
	public void list(int indent, StringBuffer sb){
		list(indent, 0, sb);
	}
	
	public void listCh(int indent, int ind, int mode, int maxDepth, StringBuffer sb){
		int sri; 
		int cri;

		int ft;
		ft = ((Nobr)trunk).arr[ind+4];
		// No ring and not typed means nothing to list.
		if((ft & 12) == 0)		// Return if no children
			return;
		if((ft & 8) == 8){		// If typed
			if(vpl instanceof NBJ){
				NBJ nbj = (NBJ)vpl;
				nbj.listCh(indent,ind,mode, maxDepth, sb);
			}
		}
		else{

			// Start at the ring head; nextNodeInd returns -1 back at the head.
			for(ind -= 5;(ind=nextNodeInd(ind)) != -1;){

				findNVInd(ind,npl,vpl);
				if((mode&1)==1){
					ft = ((Nobr)trunk).arr[ind+4];
					
					sb.append(ind);
					sb.append(" ");

					if((ft&4) == 4){
						cri = Nobr.FBV(((Nobr)trunk).arr,((ind-5)));		
						sb.append(cri);				
					}
					else
						sb.append("        ");
					sri = Nobr.FBV(((Nobr)trunk).arr,ind);
					// The detail columns are the offset, the child ring link (blank if none), the
					// sibling link and the flag byte.
					sb.append(" "+sri+" "+(char)ft+" ");
				}
				listFormatLine(indent,mode,npl,vpl,sb);
				if(indent <= maxDepth)
				listCh(indent+1,ind,mode, maxDepth, sb);
			}
		}
	}

	public static void listFormatLine(int indent, int mode, Bytes npl, Bytes vpl, StringBuffer sb){
		int lineStart = sb.length();
		// Capped so the indent slices stay inside indstr; at most 20*2+3 = 43 spaces are used.
		if(indent > 20)indent = 20;
		sb.append(indstr.substring(0,indent*2));
		if(npl.length()>0)
			sb.append(new String(npl.arr,npl.off,npl.length()));
		sb.append(":");
		if(vpl.length()>0){//Value
			sb.append(" '");
			int p = vpl.off;
			int pend = vpl.end;
			int prefixLen = sb.length() - lineStart;
			int sz;
			while(true){				
				// 2 is kept for the closing quote and comma. Example: indent 1, name "ab" gives
				// the prefix "  ab: '" of 7, so 70 characters fit on the first line.
				sz = lineLength - prefixLen - 2;
				while(sz > 0 && p < pend){
					int c = 0xff & vpl.arr[p++];
					if(c == '\''){
						if(sz < 2){	// like the other escapes, pushed to the next line when it does not fit
							p--;
							break;
						}
						sb.append('\\');
						sb.append('\'');
						sz -= 2;
						continue;
					}
					else if(c >= 32 && c < 127){
						sb.append((char)c);
						sz--;
						continue;
					}
					else{
						String esc;
						switch (c){
						case 0x0d:
							esc ="\\r";
							break;
						case 0x0a:
							esc = "\\n";
							// Caps the chunk so the line breaks right after an escaped newline.
							if(sz>2) sz = 2;
							break;
						case 0x09:
							esc = "\\t";
							break;
						case 0x0:
							esc = "\\0";
							break;
						default:
							esc = "\\x"+Ribo.hexb(c);
							break;
						}
						// An escape that does not fit is pushed back to the next line.
						if(esc.length()>sz){
							p--;
							break;
						}
						else{
							sb.append(esc);
							sz -= esc.length();
						}
					}
				}
				if(p >= pend){
					sb.append('\'');
					break;
				}
				else{
					sb.append("',\n");
					sb.append(indstr.substring(0,indent*2+3));
					sb.append("'");
					// The continuation prefix is the indent plus 3 spaces and the opening quote.
					prefixLen = indent*2+4;
					
				}
			}
		}
		sb.append('\n');
	}


	public String ancestry(){
		StringBuffer sb = new StringBuffer();
		if(trunk == null){
			sb.insert(0,"(trunk-is-null)");
		}
		else{
			NB nb = (NB)clone();
			if(((Nobr)trunk).arr == null){
				sb.insert(0,"(trunk.arr-is-null)");
			}
			else{
				try{
					do{
						sb.insert(0,nb.name());
						sb.insert(0,'.');
					} while (nb.parent());
					if(trunk.getOid() != null)
						sb.insert(0,trunk.getOid());
					else
						sb.insert(0,"(unnamed)");
				}catch(Exception ex){
					sb.insert(0,"(tree error)");
				}
			}
			nb.release();
		}
		return sb.toString();
	}

	/** Fill the Bytes classes with the name and value for this index */
	public void findNVInd(int ind, Bytes npl, Bytes vpl){ 
		synchronized(trunk){
			// A position <= 0, such as one negated by prepChildScan, gives an empty name and
			// value.
			if(ind <= 0){
				npl.end = 0;
				npl.off = 0;
				vpl.end = 0;
				vpl.off = 0;
				npl.arr = vpl.arr = ((Nobr)trunk).arr;
				return;
			}
			int li;
			int ft = ((Nobr)trunk).arr[ind+4];
			if((ft&8) == 8 && vpl instanceof NBJ && ind == ((NBJ)vpl).ind){
				// If this is the node that vpl currently points to, just call nameValue
				((NBJ)vpl).nameValue(npl,vpl);
			}
			else{
				// Example: ind=200, flag 0x50: name length byte at 205, name from 206. With length
				// 3, the value length is at 209 and the value starts at 210.
				li = ind + 5;		// Addr of length of name
				if((ft&2) == 0){
					// The 0xff mask turns the length byte into 0-255.
					npl.end = ((Nobr)trunk).arr[li] & 0xff;	// 0xff removes sign extension so the length is 0-255
					li++;
					npl.off = li;
				}
				else{
					npl.end = Nobr.FBV(((Nobr)trunk).arr,li);
					li += 4;
					npl.off = li;
				}
				npl.end += npl.off;
				li = npl.end;		// end of name, beginning of value-length
				if((ft&1) == 0){
					vpl.end = ((Nobr)trunk).arr[li] & 0xff;
					vpl.off = li + 1;
				}
				else{
					vpl.end = Nobr.FBV(((Nobr)trunk).arr,li);
					vpl.off = li + 4;
				}
				vpl.end += vpl.off;
				npl.arr = vpl.arr = ((Nobr)trunk).arr;

				if((ft&8) == 8){
					NBJ.prepTyped(this,ind);
					((NBJ)this.vpl).nameValue(npl,vpl);
					if(vpl != this.vpl)
						this.vpl.set(vpl.arr,vpl.off,vpl.end);		// Keep this.vpl in step with the caller's value
				}
			}
		}
	}
	/** Return the index of the next node, -1 if none*/ 
	private int nextNodeInd(int ind){
		int rp = Nobr.FBV(((Nobr)trunk).arr,ind);
		ind += rp;
		if(((Nobr)trunk).arr[ind+4] == 0){
			return -1;
		}
		return ind;
	}


	public String toString(){
		String str;
		try{
			if(nbIndex < 0)
				str = "NB " + nbIndex + (nbIndex==-2 ? " Not in use" : "") + (nbIndex == -1 ? " Notvalid" : "");
				 
			else
			{
				NB nb = new NB();
				
				nb.trunk = trunk;
				nb.nbIndex = nbIndex;
				if(trunk == null){
					str = "NB trunk is null.";
				}
				else if(nbIndex < 0 ){
					str = "NB not in use";
				}else{
					int ind = ((Nobr)trunk).nbArr[nbIndex];
					nb.findNVInd(ind,nb.npl,nb.vpl);
					str = "NB "+nbIndex+" "+(
					trunk == null ? "(null-trunk)" :nb.ancestry()+
					" "+((Nobr)trunk).nbArr[nbIndex]+
					" "+nb.npl+": '"+nb.vpl+"'");
				}
				nb.trunk = null;
			}
		}
		catch(Exception ex){
			str = "problem in NB.toString ex: "+ex;
			ex.printStackTrace();
		}
		return str;
	}
	/** Follow a path and create the path if required, The path separator is '.' */
	public boolean selectMulti(Bytes path, boolean create){
		boolean rc = true;
		Bytes tok = new Bytes();
		Tree t = (Tree)clone();		// Clone to work with
		int origPathOff = path.off;
		while(true){
			// parseTok advances path.off, which is restored before returning.
			tok = path.parseTok(tok,'.');
			if(tok == null){		// Whole path followed
				if(t instanceof NB && ((NB)t).vpl instanceof NBJ){
					Bytes nbj = ((NB)t).vpl;
					// pointTo does not carry vpl, so an NBJ value is saved and set again.
					pointTo(t);		// Point to found node
					vpl = nbj;		// Set vpl
				}
				else{
					pointTo(t);  // Point to the location
				}
				break;
			}
			if(t.select(tok)){
				continue;
			}
			else{
				// false whenever a segment was missing, even if it was created. Without create,
				// this NB keeps its old position.
				rc = false;
				if(create){
					t.addSelect(tok,null);
					continue;
				}
				else
					break;
			}
		}
		t.release();
		path.off = origPathOff;	// reset offset
		return rc;
	}

	public Nobr pack(){
		Nobr packedTk;
		synchronized(trunk){
			Nobr tk = (Nobr)trunk; 
			packedTk = new Nobr(tk.arr.length);
			int p=4;
			int ntp = tk.nbArr[nbIndex];
			int ch;
			ch = p;
			p = tk.packNode(ntp, packedTk.arr, p, 0);
			int newn = 4;
			// At offset 4 a child ring head fills bytes 4-8, and its zero flag at 8 puts the node
			// at 9. Without a ring, byte 8 is the node's nonzero flag and the node stays at 4.
			if(packedTk.arr[8] == 0)
				newn+=5;
			packedTk.nbArr[0] = newn;
			NB ntpnb = ((NB)clone());
			p = tk.packChildren(ntpnb, packedTk.arr,p,ch);
			ntpnb.release();
			// The rest of the array becomes one free block with an 8-byte header.
			if(packedTk.arr.length >= p + 8){		// If there is room left for a free node
				packedTk.freeList = p;
				Nobr.STFBV(packedTk.arr,p,-1);
				Nobr.STFBV(packedTk.arr,p+4,packedTk.arr.length - p);
			}
			else
				packedTk.freeList = -1;
			packedTk.setObjStore(tk.getObjStore());
			packedTk.setOid(tk.getOid());
		}
		return packedTk;
	}

	/** Unimplemented method flag */
	public static void UIF(String str){
		prt("__UIF__ "+str);
		prt("");
	}
	public static void prt(String s){
		System.out.println(s);
	}

	/** true if is root */
	public boolean isRoot(){
		if(nbIndex >=0 && ((Nobr)getTrunk()).nbArr[nbIndex] == ((Nobr)getTrunk()).nbArr[0])
				return true;
		return false;
	}
	
	/** Return the flag byte of the selected node */
	public int getFT(){
		int ind = ((Nobr)trunk).nbArr[nbIndex];
		return ((Nobr)trunk).arr[ind+4];
	}
		
	public static NB debugNB = null;
}
