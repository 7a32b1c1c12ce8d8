package stubs;

import com.ibm.ssm.SSM;
import com.ibm.ssm.SSMSessCtx;
import com.ibm.ssm.SSMutil;
import com.ibm.ssm.tree.Bytes;
import com.ibm.ssm.tree.Tree;
import com.ibm.ssm.tree.TrunkFactory;

import java.io.File;

/**
 Stand-in for the central server's READ command (the central server is another host, which can't be had
 here). A -cache DIRMAP entry sends "READ folder/path" to it when a file is missing from its cache; this
 answers with the text of that file, read from the central server's base folder (system property central.dir,
 default the server's BASEDIR), in CONTENT. Define it on the server that plays the central one:
 <CMDREAD>LIB stubs.CentralServer cmdRead</CMDREAD>
*/
public class CentralServer {

  public static void cmdRead(SSMSessCtx sctx) {
    String base = System.getProperty("central.dir", SSM.baseDir);
    Bytes text = SSMutil.readFile(new File(base, sctx.args.toString().trim()).getPath());
    Tree t = TrunkFactory.newTree();
    t.add(new Bytes("CONTENT"), text == null ? new Bytes() : text);
    sctx.sendResp(t);
    t.release();
  }
}
