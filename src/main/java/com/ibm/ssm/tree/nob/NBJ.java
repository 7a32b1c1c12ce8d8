package com.ibm.ssm.tree.nob;

import com.ibm.ssm.SSMutil;
import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.Trunk;
import com.ibm.ssm.tree.dom.DomTree;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**  Object introspection.  A Nob object, associated with a NBJ,
will take values from the public fields of an object.
<p>
The object is named by a dotted path: the leading tokens name a class
(the first prefix ending in a token that starts with an upper case letter
which can be loaded), and the token after it names a public field of that class.
<p>
The nob node format given before the path selects how the object is walked:
<DL COMPACT>
<DD><code>OBJ</code> - the public, non-final fields of the object
<DD><code>ARR</code> - the elements of an array (at most <code>maxArrayShow</code>)
<DD><code>LL</code> - a linked list, followed through a named field
<DD><code>VECT</code> - the elements of a <code>Vector</code>
<DD><code>TR</code> - a <code>Tree</code> (NB or DomTree)
</DL>
 */
public class NBJ extends Bytes {
  /*
   * The nob format of the node (OBJ, ARR, LL, VECT, TR, NULL, ...).
   */
  Bytes nodeFormat;
  /*
   * The type of field, as returned by the 'getType().getName()' method.
   */
  String fieldType;
  /*
   * The text remaining in the value after the format and variable name.
   */
  Bytes args;
  /*
   *  The field of the class from which obj was taken.
   */
  Field ft;
  /*
   * The Object which contains the field listed in the 'ft' Field member
   */
  Object containerObj;
  /*
   * For simple fields, this is the object in the field.
   * For composite types (Trees and Tree like structures),
   * this is the
   * cloned instance in terms of which all the tree scanning
   * will be passed out.
   */
  Object obj;
  /*
   * The name of the current field or element.
   */
  String name;
  /*
   * The indentation index given when this was set up.
   */
  int ind;
  /*
   * The index of the current sibling (field, element or child).
   * '-1' means the scan has not yet reached the first sibling;
   * '-2' marks an LL that has not been descended into.
   */
  int sibNo;
 /*
  * For fields, arrays and vectors, the number of siblings to scan.
  * For an NB tree, the scan index of the NB.
  */
 int sibCnt;
 /*
  * For classes with fields,
  * this is the list of fields of the class.
  * After descend() the public, non-final fields are moved to the front,
  * and sibCnt of them are scanned via the sibNo index;
  * the field value is taken from containerObj.
  */
 Field[] sibField;
 /*
  * For an LL, the name of the field that links to the next element.
  */
 String nextName;
 /*
  * To protect the bowels of the system from data structures that are way too large
  * from being retrieved from arrays that are too large (say an OutputStream
  * converted to a byte array),
  * the maximum size of an array which will be returned is coded here:
  */
 public static int maxArrayShow = 32;

  /**
   * Clone this creature
   */
  public Object clone() {
    // The nodeFormat and args Bytes are copied because descend() rewrites nodeFormat in place with
    // set(). Sharing them would change the format of the NBJ that was cloned. sibField can be
    // shared because descend() only compacts an array it has just fetched.
    NBJ nbj = new NBJ();
    nbj.arr = arr;
    nbj.off = off;
    nbj.end = end;
    if (nodeFormat != null) {
      nbj.nodeFormat = new Bytes(nodeFormat);
    }
    nbj.fieldType = fieldType;
    if (args != null) {
      nbj.args = new Bytes(args);
    }
    // Field not cloned:
    nbj.ft = ft;

    nbj.containerObj = containerObj;
    nbj.obj = obj;
    nbj.sibNo = sibNo;
    nbj.sibCnt = sibCnt;
    nbj.sibField = sibField;
    nbj.nextName = nextName;
    nbj.ind = ind;
    return nbj;
  }
  /**
   * Set up a typed Nob, by replacing the <code>vpl</code> of <code>nb</code>
   * with a new NBJ object.
   * <p>
   * The <code>vpl</code> holds the nob node format, followed by the dotted
   * path of a public field; the NBJ is set up to walk the object in that field.
   *
   * @param nb - the Nob currently be parsed.  The <code>vpl</code> is
   * listing data to the right of the nob key-value pair separation
   * markers.
   * @param indArg - the indentation index stored in the new NBJ.
   */
  public static void prepTyped( NB nb, int indArg) {
    NBJ nbj = new NBJ();
    nbj.ind = indArg;
    try {
      nbj.nodeFormat = nb.vpl.parseTok(new Bytes());


      Class cl = null;


      Bytes vn = nb.vpl.parseTok(new Bytes());
      // Figure out the class part of the dotted path, if we can...
      Bytes tok = new Bytes();
  
      if (vn != null) {
        int tokStart = vn.off;
  
        // Each token is taken off vn in turn. For "a.b.Foo.bar" the first upper case token is
        // "Foo", so "a.b.Foo" is tried as a class name. If it cannot be loaded, the loop goes on
        // to longer prefixes. If no prefix loads, cl stays null and the NBJ is left with no
        // object.
        while (true) {
          vn.parseTok(tok, '.');
          if (tok.length() <= 0) {
            break;
          }
  
          if (!Character.isUpperCase((char) tok.arr[tok.off])) {
            continue;
          }
          // Now, move back to beginning of token, and try to parse off a composite:
          tok.off = tokStart;
          try {
            cl = Class.forName(tok.toString());
            break;
          } catch (Exception t) {
            // Keep trying with a longer prefix.
          }
        }
      }

      if (cl != null) {
        // vn now stands just after the class token, so the next token is the field name.
        vn.parseTok(tok, '.');
        nbj.name = tok.toString();
        try {
          nbj.ft = cl.getField(nbj.name);
        } catch (NoSuchFieldException ex) {
            prt("NBJ.prepTyped !! '" + nbj.name +
                "' is not a public static variable in " + cl.getName() + ".");
            // When the field is missing, the NBJ still replaces vpl, with ft and obj left null.
            nb.vpl = nbj;
            return;
        }

        nbj.fieldType = nbj.ft.getType().getName();
        int mod = nbj.ft.getModifiers();
        Object o = null;
        // A non-static field needs an instance to read from, which is made with the no-argument
        // constructor. For a static field, Field.get ignores its receiver, so null is passed.
        if ((mod & Modifier.STATIC) != Modifier.STATIC) {
          o = cl.newInstance();
          prt("NBJ.typedValue: Creating instance of object???");
        }
        nbj.obj = nbj.ft.get(o);

        if (nbj.obj instanceof Tree) {
          if (nbj.obj instanceof NB) {
            // An NB keeps its scan position in its trunk.
            nbj.sibNo = -1;
            nbj.sibCnt = getNBind(nbj.obj);
          } else { // A static DomTree is scanned on a copy,
             // so its scan position is not shared.
            nbj.obj = ((DomTree) nbj.obj).clone();
          }
        } else if (nbj.nodeFormat.compareTo("ARR")==0) {
          nbj.sibNo = -1;
          nbj.sibCnt = lengthOfArray( nbj.obj );
          // The scan is capped, so a 100 element array gives sibCnt 32 with the default
          // maxArrayShow.
          nbj.sibCnt = Math.min(nbj.sibCnt, maxArrayShow);
        } else if (nbj.nodeFormat.compareTo("LL")==0) {
          // For LL, the token after the path names the link field.
          nbj.nextName = nb.vpl.parseTok(tok).toString();
          // Note: the values from the list will be only accessed in nodeFormat "LL"
          nbj.sibNo = -2;
        } else if (nbj.nodeFormat.compareTo("VECT")==0) {
          nbj.sibNo = -1;
        } else if (nbj.nodeFormat.compareTo("OBJ")==0) {
          nbj.sibField = cl.getFields();
        }
        // args keeps whatever text of vpl is left after the tokens parsed above.
        nbj.args = new Bytes( nb.vpl.arr, nb.vpl.off, nb.vpl.end );
      }
    } catch (Exception ex) {
      prt("NBJ.prepTyped ex " + ex + "\n" + SSMutil.stackTrace(ex));
    }
    // vpl is always replaced, even after an exception, so callers always find an NBJ there.
    nb.vpl = nbj;
  }
  /**
   * Extract the name and value of the current node.
   * The name portion of the nob is
   * set to <code>nby</code>, and the value portion of the nob
   * set to <code>vby</code>.
   * <p>
   * Strings and ints are shown as text, byte arrays as a hex dump and
   * int arrays as their numbers (both cut after 64 elements), other
   * arrays as their type and size, and trees by their own name and value.
   */
   public void nameValue( Bytes nby, Bytes vby ) {

    try {
      if (fieldType != null && 
         (fieldType.compareTo("java.lang.String")==0 ||
          fieldType.compareTo("com.ibm.ssm.tree.Bytes")==0) ) {
        if (obj != null) {
          vby.set( obj.toString() );
        } else {
          // A null String or Bytes gives an empty value.
          vby.end = vby.off;
        }
        nby.set(name);
      } else if (fieldType != null && fieldType.compareTo("int")==0) {
        // The value comes boxed from Field.get, so toString gives the decimal text.
        vby.set(obj.toString());
        nby.set(name);
      } else if  (fieldType != null && fieldType.length() >= 1 
              && fieldType.charAt(0)=='[' ) {

        if (nodeFormat.compareTo("OBJ")==0) {
           // This is a field of an object which happens to be an array type.
          String type = fieldType.substring(1);
          if (type.length()>0 && type.charAt(0)=='L') {
            type = type.substring(1,fieldType.length()-2);
          }
          if (type.length()>10 && type.substring(0,10).compareTo("java.lang.")==0) {
            type = type.substring(10);
          }
          vby.set("array of "+type+"[" + lengthOfArray( obj ) + "]" +
              (lengthOfArray( obj ) > maxArrayShow ? " first " + maxArrayShow + " shown" : ""));

        } else {
          String v;
  
          if (obj == null) {
            v = ".null.";
          } else if ( obj.getClass().isArray()) {
            if (fieldType.compareTo("[B")==0) {
              StringBuffer sb = new StringBuffer();
              int len = ((byte[]) obj).length;
              boolean truncated = false;
              // Only the first 64 bytes are dumped, and "..." marks that some were cut.
              if (len > 64) {
                len = 64;
                truncated = true;
              }
              Ribo.hexdump( (byte[]) obj, 0, len, sb );
              if (truncated) {
                sb.append( "..." );
              }
              v = sb.toString();
            } else if (fieldType.compareTo("[I")==0) {
              StringBuffer sb = new StringBuffer();
              int len = ((int[]) obj).length;
              boolean truncated = false;
              if (len > 64) {
                len = 64;
                truncated = true;
              }
              for (int i=0; i< len ; i++) {
                if (i>0) {
                  sb.append( " " );
                }
                sb.append( ((int[]) obj)[i] );
              }
              if (truncated) {
                sb.append( "..." );
              }
              v = sb.toString();
            } else if ( sibNo < 0) {
              // This strips the array descriptor, so "[Ljava.lang.String;" with sibCnt 5 shows as
              // "java.lang.String[5]".
              v = fieldType.substring(2,fieldType.length()-1) + "[" + sibCnt + "]";

            } else {
              try {
                Object arrEle = ((Object[]) obj)[sibNo];
                v = arrEle == null ? "null" : arrEle.toString();
              } catch (Exception ex) {
                prt("NBJ.nameValue ex: "+ex+"\n"+SSMutil.stackTrace(ex));
                v = "(?ex?)";
              }
            }
          } else {
            v = obj.toString();
          }
          vby.set(v);
        }
        nby.set(name);

      } else if (nodeFormat.compareTo("OBJ")==0) {
        if (sibField == null) {
          prt("NBJ.nameValue: OBJ type, sibField is null");
        } else if (sibNo < 0 ) {
            nby.set(name);
            vby.set(obj.toString());

        } else {
          Field fld = sibField[sibNo];
          nby.set(fld.getName());
          try {
              vby.set( obj == null ? "" : obj.toString() );
          } catch (Exception ex) {
            prt("NBJ.nameValue: EX evaluating obj."+nby+":\n"+SSMutil.stackTrace());
            vby.set("(ex)");
          }
        }
      } else if (nodeFormat == null) {
        prt("NBJ.nameValue: uninited nodeFormat");

      } else if (nodeFormat.compareTo("TR")==0) {
        //  Take the name and value from the tree itself.

        if ( obj instanceof NB) {
          Tree TR = (Tree) ((Tree) obj).clone();

          // The scan position of the NB is kept in sibCnt;
          // put it on the clone before reading from it.
          setNBind( TR, sibCnt );

          // sibNo -1 stands for the tree itself before any child, so the name is left unchanged.
          if (sibNo != -1) {
            TR.nameBytes(nby);
          }
          TR.valueBytes(vby);
          TR.release();
        } else if (obj != null) {
          ((DomTree) obj).nameBytes(nby);
          ((DomTree) obj).valueBytes(vby);
        } else {
          prt("  NBJ.nameValue, obj==null.");
        }

      } else if (nodeFormat.compareTo("LL")==0) {
        // Display the lines of the LL in numerical order
        if (sibNo >= 0) {
          // Elements of a linked list are named by their position, starting at 0.
          name = String.valueOf(sibNo);
          nby.set(name);
          vby.set(obj == null ? "" : obj.toString() );
        }

      } else if (nodeFormat.compareTo("VECT")==0) {
        if ( sibNo < 0) {
          nby.set(name);
          vby.set("[" + ((Vector) obj).size() + "]");
        } else {
          nby.set(String.valueOf(sibNo));
          vby.set(((Vector) obj).elementAt(sibNo).toString());

        }
      } else {
        prt("NBJ.typedValue: Unrecognized type "+
            nodeFormat+", '"+fieldType+"'");
      }
    } catch (Exception t) {
      prt("NBJ.typedValue ex: "+t+"\n"+SSMutil.stackTrace(t));
    }
  }

  /**
   * Descend to a new set of descendants.
   * <p>This sets up the scan data of this Object
   * (format, container, sibling count and fields)
   * so that the elements of the current object
   * can be pulled out.
   * <p>Once the data to parse out the sub-objects has
   * been reset, the first parsing <code>next()</code>
   * command gets the first sub-tree.
   */
  void descend() {
    try {
      if (nodeFormat.compareTo("LL")==0) {
        if (obj == null) {
          nodeFormat.set("NULL");
        } else {
          // prepTyped leaves an LL at -2. The first descend only moves it to -1 so that next()
          // walks the list. A later descend on an element (sibNo >= 0) shows that element's fields
          // as an OBJ.
          if (sibNo== -2) {
            sibNo = -1;
            return;
          } else {
            nodeFormat.set("OBJ");
          }
        }
      } else if (nodeFormat.compareTo("ARR")==0) {
        nodeFormat.set("OBJ"); // dunno what kind, yet...
        if ( fieldType.charAt(0)=='[' ) {
          // The int array ends up as an ARR with sibCnt 0, because obj is null and
          // lengthOfArray(null) is 0.
          if (fieldType.charAt(1)=='I') {
            // int arrays are not descended into.
            obj = null; 
          } else if (fieldType.charAt(1)=='L') {
            if (sibNo >= 0) {
              // fieldType "[Lcom.x.Y;" becomes "com.x.Y", the type of the pulled-out element. The
              // element's own scan is then set up below as for any OBJ.
              obj = ((Object[]) obj)[sibNo]; // pull one element out
              sibNo = -1; // to show that this is a descend.
              fieldType = fieldType.substring(2,fieldType.length()-1);
            } else {
              prt("NBJ.descend.ARR field type L sibNo "+sibNo);
            }
          } else {
            prt("NBJ.descend: Unhandled ARR field array type '"+fieldType+"'");
          }
        } else {
          prt("NBJ.descend: Unhandled ARR field type '"+fieldType+"'");
        }
      } else if (nodeFormat.compareTo("VECT")==0) {
        // At the first level the vector becomes the container;
        // below that, the element is treated as an object.
        if ( sibNo < 0) {
          // The Vector itself becomes the container, and its size bounds next().
          containerObj = obj;
          sibCnt = ((Vector) obj).size();
          return;
        } else {
          obj = ((Vector) containerObj).elementAt(sibNo);
          nodeFormat.set("OBJ"); // dunno what kind, yet...
          Class cl = obj.getClass();
          fieldType = cl.getName();
          // Just go on and treat as an object for deciding how to pull it apart.

        }
      }

      if (nodeFormat.compareTo("OBJ")==0) {
        // Set up the scan of the current object, used later by next().

        if (fieldType != null &&
          fieldType.length()>=2 && fieldType.charAt(0) == '[')  { // It's an array
          if (fieldType.charAt(1) == 'B') { // a byte array
              // Byte arrays are not descended into.
            nodeFormat.set("NULL");

          } else {
            nodeFormat.set("ARR");
            sibNo = -1;
          sibCnt = lengthOfArray( obj );
          sibCnt = Math.min(sibCnt, maxArrayShow);

        }

        } else {
          containerObj = obj; // obj will get assigned values pulled out of
                              // containerObj, in a fieldwise manner.
          if(containerObj != null) {
           if ( fieldType.compareTo("[B")==0 || fieldType.compareTo("java.lang.String")==0
             || fieldType.compareTo("com.ibm.ssm.tree.Bytes") == 0) {
             nodeFormat.set("NULL");  // It's the object's value.

           } else if (obj instanceof Tree) {
             nodeFormat.set("TR");
             sibNo = -1;
            if ( !((Tree) obj).validTree() ) {
              prt("!! NBJ.descend: Tree obj not valid for descend.");
              obj = null;
            } else if (obj instanceof NB) {
              // NBs have an int associated that holds their
              // scan position.
              sibCnt = getNBind(obj);
              // nodeFormat is now TR, so this recursive call takes the Tree branch below to
              // prepare the child scan.
              descend();
              
            } else {
              sibCnt = 10;
              descend();
            }
            
          } else if (obj instanceof Trunk) {
            nodeFormat.set("TR");
            sibNo = -1;
            
            obj = ((Trunk) obj).getTree();
            if ( obj instanceof NB ) {
              
              sibCnt = getNBind(obj);
            } else {
              sibCnt = 9;
            }
            descend(); // A tree needs scanning!
          } else {
            Class cl = containerObj.getClass();
            sibField = cl.getFields();
            sibCnt = 0;
            sibNo = -1;
            // Move all non-final fields to the top of the list,
            // so that only those are scanned.
            for (int n=0;n<sibField.length; n++) {
              // The compaction is done in place on the array from getFields. For fields [a final,
              // b, c], the array becomes [b, c, c] with sibCnt 2. Entries at or past sibCnt are
              // stale.
              if ((sibField[n].getModifiers() & Modifier.FINAL) == 0) {
                sibField[sibCnt++] = sibField[n];
              }
            }
          }

          }
        }

      } else if ( obj != null && obj instanceof Tree ) {
        if (obj instanceof NB) {
          Tree tr = (Tree) ((Tree) obj).clone(); // Scan on a clone; the position is kept in sibCnt
          // An NB without a trunk gets obj null, so next() on it returns false.
          if (tr.getTrunk() == null) {
            obj = null;
          } else {
            setNBind( tr, sibCnt );
            tr.prepChildScan();
            // The clone now holds the child scan position. It is copied back to sibCnt before the
            // clone is released.
            sibCnt = getNBind( tr ); // Keep the new scan position
          }
          tr.release();
        } else {
          // Scan the children of a DomTree on a copy.
          obj = ((DomTree) obj).clone();
          ((DomTree) obj).prepChildScan();
        }
      } else {
        // STR and NULL nodes have no children, so these are not reported.
        if (nodeFormat.compareTo("STR") != 0 && nodeFormat.compareTo("NULL") != 0) {
          prt("NBJ.descend: Unknown type: " + nodeFormat + " " + obj);
        }
      }
      
    } catch (Exception ex) {
      prt("  NBJ.descend ex: " + ex + "\n" + SSMutil.stackTrace(ex));
    }
  }

  /**
   * Load the next value
   * As usual, the next value for the next call to <code>value()</code> will be set
   * for the typed Nob, one level down.
   */

  boolean next() {
    boolean rc = false;
    if (nodeFormat.compareTo("OBJ")==0) {


      if (containerObj != null) {
        // descend() leaves sibNo at -1, so the first call moves to field 0. Only the first sibCnt,
        // non-final, fields are visited.
        rc = ++sibNo < sibCnt; // Get the result here.
        if (rc) {
          try {
            ft = sibField[sibNo];
            name = ft.getName();
            obj = ft.get(containerObj);
            fieldType = ft.getType().getName();
            // Tree fields are scanned on a clone so that the scan position of the tree held in the
            // field is not moved.
            if ( (fieldType.compareTo("com.ibm.ssm.tree.Tree")==0 ||
                  fieldType.compareTo("com.ibm.ssm.tree.nob.NB")==0 ||
                  fieldType.compareTo("com.ibm.ssm.tree.dom.DomTree")==0 ) && obj != null) {
                obj = ((Tree) obj).clone();
            }
          } catch (Exception ex) {
            prt( "NBJ.next setting obj from field " +sibNo+ " of " + containerObj +
                 "\n"+ SSMutil.stackTrace(ex) );
            obj = null;
          }
        }
      }
    } else if (nodeFormat.compareTo("LL")==0) {
      if (obj != null) {
        try {
          // The first call (sibNo 0) returns the list head itself. Each later call follows the
          // nextName field, and the list ends when that field is null.
          if ( ++sibNo > 0) { // the first element is the object itself.
            Class cl = obj.getClass();
            Field f = cl.getField(nextName);
            obj = f.get(obj);
          }
          rc = (obj != null);
        } catch (Exception ex) {
          prt("NBJ.next ex: " + ex + "\n" + SSMutil.stackTrace(ex));
          rc = false;
        }
      }
    } else if (obj != null && obj instanceof Tree) {
      // For an NB, step a clone and keep the new scan position.
      if (obj instanceof NB) {
        // The NB position is kept in sibCnt. It is put on a clone, stepped, and read back, so the
        // original NB is never stepped. sibNo counts the steps taken.
        Tree tr = (Tree) ((Tree) obj).clone();
        setNBind(tr, sibCnt);
        rc = tr.next();
        sibCnt = getNBind( tr );
        tr.release();
        sibNo++;
      } else {
        rc = ((DomTree) obj).next();
      }

    } else if (nodeFormat.compareTo("ARR")==0) {
      // Array of objects (declared as Object) which are members.
      rc = ++sibNo < sibCnt;
      name = String.valueOf( sibNo );
    } else if (nodeFormat.compareTo("VECT")==0) {
      rc = ++sibNo < sibCnt;
    } else {
      if ( nodeFormat.compareTo("NULL") != 0 ) {
        if (obj != null) {
          prt("NBJ.next: Don't know how to handle type. (" +  nodeFormat + " " + obj + ")");
        }
      }
    }

    return rc;
  }

  /**
   * Take an NB that has a field description, and select the child
   * named <code>name</code> as the vpl of <code>nbArg</code>.
   */
  public static boolean select( NB nbArg, String name ) {
    boolean rc = false;

    // The scan runs on clones, so nbArg's own vpl position only changes when a match is found.
    NB nb = (NB) nbArg.clone();
    nb.vpl = nbArg.vpl;
    if (!(nb.vpl instanceof NBJ)) {
      nb.valueBytes( nb.vpl );
    } else {
      nb.vpl = (NBJ) ((NBJ) nb.vpl).clone(); // scan on a copy
    }
    NBJ nbj = (NBJ) nb.vpl;
    nbj.descend();
    while (nbj.next()) {
      // NBJ is a Bytes, so the value text is written into the NBJ itself.
      nbj.nameValue(nb.npl,nbj);
      // The match ignores case, and the first matching child wins.
      if (nb.npl.compareToIgnoreCase(name) == 0) {
        nbArg.vpl = nbj;
        rc = true;
        break;
      }
    }
    nb.release();
    return rc;
  }
  /**
   * List the children of this level into <code>sb</code>,
   * descending into them as appropriate,
   * according to the type scan methods.
   * <p>
   * The syntax is reversed - 'this' is the value whose level is to be listed.
   */
  public void listCh( int indent, int ind, int mode, int maxDepth,
      StringBuffer sb) {
    // Scanning a clone leaves the position of this NBJ untouched.
    NBJ nbj = (NBJ) this.clone(); // Scan on a copy
    nbj.descend();
    Bytes nby = new Bytes();
    while ( nbj.next() ) {
      nbj.nameValue(nby,nbj);
      NB.listFormatLine( indent, mode, nby, nbj, sb );
      if ( indent <= maxDepth && nbj.nodeFormat.compareTo("OBJ")!=0) {
        nbj.listCh( indent+1, ind, mode, maxDepth, sb );
      }
    }
  }

  /**
   * Make a deep copy of the descendants of
   * <code>srcArg</code> into the tree <code>targ</code>.
   */
  public static void copySub( NBJ srcArg, Tree targ ) {

    NBJ src = (NBJ) srcArg.clone();
    src.descend();
    Bytes nby = new Bytes();
    while ( src.next() ) {

      src.nameValue(nby,src);
      // Each addSelect is paired with the parent() below, so targ returns to the same level after
      // each child.
      targ.addSelect(nby,src);

      if  (src.nodeFormat.compareTo("OBJ")!=0) {
        copySub( src, targ );
      }
      // Finish out the node this created.
      targ.parent();
    }
  }
  /**
   * Set this scan pointer to where the incoming arg pointed.
   */
  public void pointTo( NBJ nbjArg ) {
    sibNo = nbjArg.sibNo;
  }
  static int getNBind( Object obj ) {
    // The NB scan position lives in its trunk's nbArr at nbIndex. The result is -2 for an invalid
    // tree.
    return ((NB) obj).validTree() ? (((Nobr) ((NB) obj).trunk).nbArr[((NB) obj).nbIndex ]) : -2;
  }
  /**
   * This requires obj to be an NB whose trunk is a Nobr, or the casts throw. The value is written
   * into the trunk's slot for that NB.
   */
  static void setNBind( Object obj, int ind) {
    ((Nobr) ((NB) obj).trunk).nbArr[((NB) obj).nbIndex ] = ind;
  }
  public static int lengthOfArray( Object obj ) {
    int len;
    if (obj == null) {
      len = 0;
    } else if (obj instanceof Object[]) {
      len = ((Object[]) obj).length;
    } else if (obj instanceof byte[]) {
      len = ((byte[]) obj) .length;
    } else if (obj instanceof int[]) {
      len = ((int[]) obj) .length;
    } else {
      // Arrays of other element types report length 0 and are therefore not scanned.
      prt( "NBJ.lengthOfArray: Don't know how to find length of: "+obj.getClass().getName() );
      len = 0;
    }
    return len;
  }

  public static void prt( String str ) {
    System.out.println( str );
  }

  public String toString() {
    try {
      // Texts are cut to 40 bytes and 70 chars. The obj line is shown only when it differs from
      // the container.
      String coStr = containerObj == null ? "(null)" : containerObj.toString();
      String oStr = obj == null ? "(null)" : obj.toString();
      return nodeFormat + " '" +
        new Bytes( arr, off, Math.min(off + 40, end) )  + "' " +
        sibNo + "/" + sibCnt + "/" + ((sibField != null && sibNo >= 0 && sibNo < sibCnt) ?
            sibField[sibNo].toString() : "null") + " " +
          nextName + "\n    --" +
        coStr.substring(0, Math.min(70, coStr.length()) ) +
        (coStr.compareTo(oStr)== 0 ? "" : "\n    --" + oStr.substring(0, Math.min(70, oStr.length())));
    } catch (Exception ex) {
      prt("NBJ.toString ex: "+ex+"\n"+SSMutil.stackTrace(ex));
      return "(NBJ.toString exception)";
    }
  }
}
