/*
 * Declares the cursor operations that DefaultTreeImpl builds its shared algorithms on and that
 * callers use to read, edit and move through objects. Navigation methods report by a boolean
 * whether the move could be made. Every clone is released when done, as every method in
 * DefaultTreeImpl does.
 */
package com.ibm.ssm.tree;

import com.ibm.ssm.tree.nob.Nob;

/**
 A cursor over a tree of named nodes with values, kept in a Trunk.
 The cursor selects one node; clone() gives another cursor on the same trunk.
*/
public interface Tree extends Cloneable {
    Object clone();
    Trunk getTrunk();
    boolean validTree();
    void release();
    void pointTo(Tree tr);
    void pointTo(Trunk tk);

    boolean select(String name);
    boolean select(Bytes name);
    boolean selectMulti(Bytes path, boolean create);
    boolean selCreate(String name, String value);
    boolean selCreate(Bytes name, Bytes value);
    void addSelect(String name, String value);
    void addSelect(Bytes name, Bytes value);
    void addSortSelect(String name, String value);
    int add(String name, String value);
    int add(Bytes name, Bytes value);
    void insertAfter(String name, String value);
    boolean setTyped(boolean typed);

    boolean parent();
    /**
     * Used after prepChildScan to step through the children one by one, the first call landing on
     * the first child.
     */
    boolean next();
    boolean prepChildScan();
    boolean hasChildren();
    boolean firstChild();
    boolean nextSibling();
    boolean previousSibling();
    boolean isRoot();
    Tree root();
    Tree findNodeLoose(String path);
    boolean inherit(String name);

    String name();
    /**
     * The Bytes forms fill a view supplied by the caller instead of building a String.
     */
    Bytes nameBytes(Bytes b);
    String value();
    String value(String name);
    Bytes valueBytes(Bytes b);
    Bytes valueBytes(String name, Bytes b);
    void changeValue(String value);
    void changeValue(Bytes value);
    void changeValue(byte[] arr, int off, int len);
    void changeName(String name);
    void changeName(Bytes name);
    /**
     * deleteChildrenExcept uses its result in place of nextSibling to tell whether a node remains.
     */
    boolean delete();
    void deleteChildrenExcept(String name);

    void merge(Tree src);
    void copySub(Tree src);
    String list();
    void list(int indent, int mode, int maxDepth, StringBuffer sb);
    String ancestry();
    String toJSON();
    String toXML();
    Nob exportNob();
}
