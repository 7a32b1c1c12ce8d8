/*
 * Stores a whole tree in one byte array with its own allocator, and tracks cursors by slot number
 * so that an NB survives moves of its node. malloc and freeNode keep a free list inside arr,
 * growing arr when needed, and fixupNBs retargets slots when a node moves. packNode and
 * packChildren copy a tree depth first into a fresh array with no free space; save writes that,
 * and load reads it back after check walks its rings. Old Nob1 input is rebuilt node by node
 * through NB in importNob. Allocation and slot changes synchronize on the trunk.
 */
package com.ibm.ssm.tree.nob;

import com.ibm.ssm.tree.DefaultTrunkImpl;
import com.ibm.ssm.tree.MalformedTrunkException;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;
import com.ibm.ssm.tree.Trunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;

/**
 A trunk of nodes in one byte array, navigated by NB. arr starts "Nobr"; a node is a 4-byte relative
 link to its next sibling (0 = itself), a flag byte (0x50, +1 long value length, +2 long name length,
 +4 child ring, +8 typed), the name length (1 byte, 4 when long), name, value length, value. A node with
 a child ring has a 5-byte ring head just before it (link to the first child, 0 = empty; zero flag).
 nbArr holds the node offset of each NB (slot 0 = root, -2 = free slot). Free blocks hold the absolute
 offset of the next free block (-1 ends the list) and their length.
*/
public class Nobr extends DefaultTrunkImpl {
  public byte[] arr;
  /**
   * Indexed by an NB's nbIndex; a negative entry is a slot negated by prepChildScan.
   */
  public int[] nbArr;
  /** First free block, -1 when none; in a packed trunk it marks the end of the data. */
  public int freeList = -1;
  boolean debug;

  public Nobr() {
    this(256);
  }

  /** A trunk with an empty root, arr of size bytes. */
  public Nobr(int size) {
    // 16 slots, all marked free; init then fills slot 0.
    nbArr = new int[16];
    Arrays.fill(nbArr, -2);
    init(size);
  }

  /** New arr holding "Nobr" and an empty root at 4, the rest free. NB slots are kept. */
  private void init(int size) {
    // At least 19 bytes: 4 for the tag, 7 for the empty root (link, flag, two zero length bytes)
    // at 4 to 10, and an 8-byte free block header from 11.
    arr = new byte[Math.max(size, 19)];
    STFBV(arr, 0, 0x4e6f6272); // "Nobr"
    // Only the base flag bits are set, so the root has short lengths, no ring and no type; its
    // link of 0 means it has no sibling.
    arr[8] = 0x50;
    freeList = 11;
    STFBV(arr, 11, -1);
    STFBV(arr, 15, arr.length - 11);
    nbArr[0] = 4;
  }

  public Tree getTree() {
    return new NB(this);
  }

  public short getTrunkType() {
    return 0;
  }

  /** Big-endian 32-bit read. */
  public static int FBV(byte[] a, int i) {
    // Example: bytes 00 00 01 02 read as 258.
    return ((a[i] & 0xff) << 24) + ((a[i + 1] & 0xff) << 16) + ((a[i + 2] & 0xff) << 8) + (a[i + 3] & 0xff);
  }

  /** Big-endian 32-bit write. */
  public static void STFBV(byte[] a, int off, int v) {
    a[off] = (byte) (v >> 24);
    a[off + 1] = (byte) (v >> 16);
    a[off + 2] = (byte) (v >> 8);
    a[off + 3] = (byte) v;
  }

  /** Turn on consistency checks of freed nodes. */
  public void debug(boolean on) {
    debug = on;
  }

  /** Index of a free nbArr slot (never 0), taken at once; nbArr grows when full. */
  public synchronized int allocateNB() {
    int i = 1;
    while (i < nbArr.length && nbArr[i] != -2) i++;
    if (i == nbArr.length) {
      nbArr = Arrays.copyOf(nbArr, i * 2);
      Arrays.fill(nbArr, i, nbArr.length, -2);
    }
    // A new slot starts on the root node.
    nbArr[i] = nbArr[0];
    return i;
  }

  /** Length of the node at n, from its link to the end of its value (ring head not counted). */
  int nodeLen(int n) {
    // p starts after the 4-byte link and the flag. Example: short name "ab" and an empty value
    // give 5 + 3 + 1 = 9.
    int f = arr[n + 4], p = n + 5;
    p += (f & 2) != 0 ? FBV(arr, p) + 4 : (arr[p] & 0xff) + 1;
    p += (f & 1) != 0 ? FBV(arr, p) + 4 : (arr[p] & 0xff) + 1;
    return p - n;
  }

  /** Offset of len free bytes in arr; arr grows when no free block is big enough. tag names the caller. */
  public synchronized int malloc(int len, String tag) {
    while (true) {
      int prev = -1;
      // First fit, walking the list in order.
      for (int p = freeList; p >= 0; p = FBV(arr, p)) {
        int bl = p + 8 <= arr.length ? FBV(arr, p + 4) : -1;
        // A corrupt header cuts the list at the previous block; later blocks are lost, and the
        // loop then grows arr.
        if (bl < 8 || p + bl > arr.length || p < 4) {
          NB.prt("Nobr.malloc(" + tag + "): bad free block at " + p + " len " + bl + " in " + getOid()
              + ", free list dropped");
          if (prev < 0) freeList = -1;
          else STFBV(arr, prev, -1);
          break;
        }
        // Example: a 20-byte block serves 12 by splitting off 8 more, but it is skipped for 15,
        // since it would leave 5.
        if (bl == len || bl - len >= 8) { // no sliver under 8 bytes is left out of the list
          int next = FBV(arr, p);
          if (bl - len >= 8) { // split, the rest stays on the list
            STFBV(arr, p + len, next);
            STFBV(arr, p + len + 4, bl - len);
            next = p + len;
          }
          if (prev < 0) freeList = next;
          else STFBV(arr, prev, next);
          return p;
        }
        prev = p;
      }
      // Grows by at least half, and always enough for len plus a free block header. Example: arr
      // 256 and len 300 add 308 bytes. The new tail becomes the list head, and the search is
      // retried.
      int old = arr.length, add = Math.max(old / 2, len + 8);
      arr = Arrays.copyOf(arr, old + add);
      STFBV(arr, old, freeList);
      STFBV(arr, old + 4, add);
      freeList = old;
    }
  }

  /** Put the node at n, with its ring head, on the free list, joined to free neighbours (a block under 8 bytes is left unused). */
  public synchronized void freeNode(int n) {
    int start = n, len = nodeLen(n);
    if ((arr[n + 4] & 4) != 0) {
      start -= 5;
      len += 5;
    }
    if (debug) {
      for (int p = freeList; p >= 0; p = FBV(arr, p)) {
        // A free that overlaps a free block is refused, so a block is never listed twice.
        if (p < start + len && start < p + FBV(arr, p + 4)) {
          NB.prt("Nobr.freeNode: node " + n + " (" + len + " bytes) overlaps free block " + p + " in " + getOid()
              + "\n" + Ribo.callStack());
          return;
        }
      }
    }
    for (int p = freeList, prev = -1, bl, next; p >= 0; p = next) { // join the free blocks on either side
      bl = FBV(arr, p + 4);
      next = FBV(arr, p);
      // Example: a node at 40 of 10 bytes next to a free block at 50 of 16 becomes one block at 40
      // of 26 bytes. Each neighbour joined is unlinked from the list first.
      if (p + bl != start && start + len != p) {
        prev = p;
        continue;
      }
      if (prev < 0) freeList = next;
      else STFBV(arr, prev, next);
      start = Math.min(start, p);
      len += bl;
    }
    if (len < 8) return;
    STFBV(arr, start, freeList);
    STFBV(arr, start + 4, len);
    freeList = start;
  }

  /** Move every NB slot on node oldn (or on its ring head, or negated by prepChildScan) to newn. */
  public synchronized void fixupNBs(int newn, int oldn) {
    // Reads oldn's flag, so this must run before the old bytes are reused.
    boolean ring = (arr[oldn + 4] & 4) != 0;
    for (int i = 0; i < nbArr.length; i++) {
      int v = nbArr[i];
      // Each kind of slot entry is retargeted: direct, negated, and on the ring head 5 bytes
      // before.
      if (v == oldn) nbArr[i] = newn;
      else if (v == -oldn) nbArr[i] = -newn;
      else if (ring && v == oldn - 5) nbArr[i] = newn - 5;
    }
  }

  /**
   Copy the node at n (with an empty ring head when it has a ring) to dst at p, its link set to link.
   Returns the offset after it.
  */
  public int packNode(int n, byte[] dst, int p, int link) {
    int len = nodeLen(n);
    if ((arr[n + 4] & 4) != 0) {
      // The ring head is written empty; packChildren links the children in afterwards.
      STFBV(dst, p, 0);
      dst[p + 4] = 0;
      p += 5;
    }
    System.arraycopy(arr, n, dst, p, len);
    STFBV(dst, p, link);
    return p + len;
  }

  /**
   Copy the children of nb's node, depth first, to dst from p, ringed on the ring head the node got at
   dst offset ch. Returns the offset after them.
  */
  public int packChildren(NB nb, byte[] dst, int p, int ch) {
    // A nonzero byte at ch + 4 means a node flag rather than a ring head.
    if (dst[ch + 4] != 0) return p; // packed without a ring
    int prev = ch;
    NB c = (NB) nb.clone();
    c.prepChildScan();
    while (c.next()) {
      int start = p;
      p = packNode(nbArr[c.nbIndex], dst, p, 0);
      // The node starts after its ring head when it has one.
      int node = dst[start + 4] == 0 ? start + 5 : start;
      // Links are relative: the head or previous sibling points forward by node - prev.
      STFBV(dst, prev, node - prev);
      prev = node;
      p = packChildren(c, dst, p, start);
    }
    c.release();
    // The last child links back to the head; when there were no children, prev equals ch and the
    // link is 0.
    STFBV(dst, prev, ch - prev); // close the ring (0 when empty)
    return p;
  }

  /** Point nbArr[0] and every NB in use at root r. */
  private void setRoot(int r) {
    for (int i = 0; i < nbArr.length; i++) if (i == 0 || nbArr[i] != -2) nbArr[i] = r;
  }

  /** Convert the old Nob1 object in arr (Nob.java's layout) to this format in place; NBs go to the root. */
  public void importNob() {
    byte[] a = arr;
    synchronized (this) {
      // The old bytes stay in a while arr is rebuilt at one and a half times their size plus 64.
      init(a.length + a.length / 2 + 64);
      NB nb = new NB(this);
      PtrLen pl = new PtrLen();
      nob1Value(a, 0, pl);
      nb.changeValue(a, pl.off, pl.len);
      // Every node uses at least 7 bytes, so a.length / 7 bounds the node count; going past it
      // means the links loop.
      importLevel(a, 0, nb, pl, new int[] {a.length / 7});
      nb.release();
      setRoot(nbArr[0]);
    }
  }

  /** Add the children of the Nob1 node at nd under nb. */
  private void importLevel(byte[] a, int nd, NB nb, PtrLen pl, int[] left) {
    // Only FT4 nodes carry a child list; a zero relative link ends it.
    if (a[nd] != Nob.FT4) return;
    int rel;
    for (int i = nd + 1; (rel = FBV(a, i)) != 0;) {
      i += rel;
      if (--left[0] < 0) throw new IllegalArgumentException("Nob1 child list loops");
      // The name follows the 4-byte link, and the node's value and children start right after the
      // name.
      nob1Len(a, i + 4, pl);
      int no = pl.off, nl = pl.len, cnd = no + nl;
      nob1Value(a, cnd, pl);
      NB c = (NB) nb.clone();
      c.addSelect(a, no, nl, a, pl.off, pl.len);
      importLevel(a, cnd, c, pl, left);
      c.release();
    }
  }

  /** Offset and length of the value of the Nob1 node at nd. */
  private static void nob1Value(byte[] a, int nd, PtrLen pl) {
    // An FT4 node's value follows its type byte and its 4-byte child link.
    int v = a[nd] == Nob.FT4 ? nd + 5 : nd;
    if (a[v] == Nob.FT2) nob1Len(a, v + 1, pl);
    else if (a[v] == Nob.FT0) pl.len = 0;
    else throw new IllegalArgumentException("Nob1 node type " + a[v] + " at " + v);
  }

  /** A Nob1 length (one byte, or 254 and a 4-byte length) at off. */
  private static void nob1Len(byte[] a, int off, PtrLen pl) {
    pl.len = a[off++] & 0xff;
    // A length at or above Nob.FBLCODE means a 4-byte length follows.
    if (pl.len >= Nob.FBLCODE) {
      pl.len = FBV(a, off);
      off += 4;
    }
    // Lengths running past the array are rejected before any copy.
    if (pl.len < 0 || off + pl.len > a.length) throw new IllegalArgumentException("Nob1 length " + pl.len + " at " + off);
    pl.off = off;
  }

  /** Check the node at n and its rings; returns how many more nodes may be seen. */
  private int check(int n, int left) {
    int len = nodeLen(n);
    // The flag's upper bits must match the base pattern, and 7 bytes is the smallest node.
    if (n < 4 || (arr[n + 4] & 0xf0) != 0x50 || len < 7 || n + len > arr.length)
      throw new IllegalArgumentException("bad node at " + n);
    if ((arr[n + 4] & 4) != 0) {
      int h = n - 5;
      if (h < 4 || arr[h + 4] != 0) throw new IllegalArgumentException("bad ring head at " + h);
      // Walks each ring by relative links until it is back at the head; left is a budget shared
      // across the whole tree.
      for (int c = h + FBV(arr, h); c != h; c += FBV(arr, c)) {
        if (--left < 0) throw new IllegalArgumentException("ring loops at " + c);
        left = check(c, left);
      }
    }
    return left;
  }

  /** Read a Nobr object ("Nobr", root at 4 or 9), or an old Nob1 object which is converted. */
  public void load(InputStream is) throws MalformedTrunkException {
    byte[] a;
    try {
      a = is.readAllBytes();
    } catch (IOException ex) {
      throw new MalformedTrunkException("Can't read object: " + ex, ex);
    }
    try {
      synchronized (this) {
        if (a.length > 4 && a[0] == 'N' && a[1] == 'o' && a[2] == 'b' && a[3] == 'r') {
          arr = a;
          // A loaded object has no free space; the first malloc grows arr.
          freeList = -1;
          // A zero byte at offset 8 is the flag of a ring head at 4, which puts the root at 9.
          int root = a[8] == 0 ? 9 : 4;
          if (FBV(a, root) != 0) throw new IllegalArgumentException("root has a sibling");
          check(root, a.length / 7);
          setRoot(root);
        } else if (a.length > 0 && (a[0] == Nob.FT4 || a[0] == Nob.FT2 || a[0] == Nob.FT0)) {
          arr = a;
          importNob();
        } else throw new IllegalArgumentException("neither Nobr nor Nob1");
      }
    } catch (RuntimeException ex) {
      // A failed load leaves an empty root, so the trunk stays usable.
      init(19);
      throw new MalformedTrunkException("Bad Nobr object: " + ex, ex);
    }
  }

  /** Write the packed object under tree (as NB.pack gives it), which load reads back. */
  public void save(Tree tree, OutputStream os) {
    Tree t = tree;
    // Any other tree is first copied into a fresh NB tree.
    if (!(tree instanceof NB)) {
      t = TrunkFactory.newTree();
      t.changeValue(tree.value());
      t.copySub(tree);
    }
    Nobr packed = ((NB) t).pack();
    if (t != tree) t.release();
    try {
      // In the packed copy, freeList gives the end of the data, so the spare tail is not written.
      os.write(packed.arr, 0, packed.freeList > 0 ? packed.freeList : packed.arr.length);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /** Print a trunk's array, free list and NB slots. */
  public static void dumpit(Trunk t) {
    if (!(t instanceof Nobr)) {
      NB.prt("Nobr.dumpit: not a Nobr: " + t);
      return;
    }
    Nobr tk = (Nobr) t;
    StringBuffer sb = new StringBuffer("Nobr " + tk.getOid() + " arr " + tk.arr.length + " freeList " + tk.freeList
        + " slots");
    for (int i = 0; i < tk.nbArr.length; i++) if (tk.nbArr[i] != -2) sb.append(" " + i + "=" + tk.nbArr[i]);
    sb.append('\n');
    // The dump is capped at 4096 bytes.
    Ribo.hexdump(tk.arr, 0, Math.min(tk.arr.length, 4096), sb);
    NB.prt(sb.toString());
  }
}
