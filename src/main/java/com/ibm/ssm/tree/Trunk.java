/*
 * Separates an object's storage and format from the cursors that walk it; TrunkFactory picks the
 * implementation, and getTree gives a cursor for reading or editing it.
 */
package com.ibm.ssm.tree;

import java.io.InputStream;
import java.io.OutputStream;

/**
 The storage behind Trees: the object's id, where it is stored, its default parent and its type.
*/
public interface Trunk {
    Tree getTree();
    void setOid(String oid);
    String getOid();
    String getObjStore();
    void setObjStore(String objStore);
    String getDefaultParent();
    void setDefaultParent(String parent);
    short getTrunkType();
    /** Fill this trunk from a stream in its own format. */
    void load(InputStream is) throws MalformedTrunkException;
    /** Write the object under tree to a stream in this trunk's format. */
    void save(Tree tree, OutputStream os);
}
