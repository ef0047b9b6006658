/*
 * Part of the stand-in for the printer-management server: the object fileStore, the server's
 * files (kept in memory) by directory. Seed section "fileStore" maps each directory to the names
 * of its first (empty) files.
 *   getDirList L[dir]                                  -> M{files: L[name...]}
 *   startPutTransaction L[M{fileName: "dir/name"}]     -> M{transactionId, transferSize}; the file
 *                                                         is made empty
 *   putNext L[M{transactionId, data: ObjectElem(byte[])}]  appends the bytes to the file
 */
package standin;

import core.Element;
import core.IntegerElem;
import core.ListElem;
import core.MapElem;
import core.StringElem;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FileStore implements ServerObject {
    static final String ID = "fileStore";
    static final int TRANSFER_SIZE = 4096;

    /** The files of each directory by name. */
    private final Map<String, Map<String, ByteArrayOutputStream>> _dirs = new HashMap<String, Map<String, ByteArrayOutputStream>>();
    /** The file ("dir/name") each open transaction writes. */
    private final Map<String, String> _transactions = new HashMap<String, String>();
    private int _nextTransaction = 1;

    FileStore(Element seed) {
        for (Enumeration e = seed.getChildNames(); e.hasMoreElements();) {
            String dir = (String) e.nextElement();
            for (String name : Data.strings(seed.getChild(dir)))
                dir(dir).put(name, new ByteArrayOutputStream());
        }
    }

    static void install(Store store) {
        store.put(ID, new FileStore(store.section("fileStore")));
    }

    public synchronized Element call(Session session, String method, ListElem args) throws StandInException {
        switch (method) {
            case "getDirList": {
                String dir = args.getChild(0).stringValue();
                if (!_dirs.containsKey(dir))
                    throw new StandInException("no directory " + dir);
                return new MapElem().add("files", Data.list(_dirs.get(dir).keySet()));
            }
            case "startPutTransaction": {
                String path = args.getChild(0).getChild("fileName").stringValue();
                int slash = path.lastIndexOf('/');
                if (slash <= 0 || slash == path.length() - 1)
                    throw new StandInException("not a file in a directory: " + path);
                dir(path.substring(0, slash)).put(path.substring(slash + 1), new ByteArrayOutputStream());
                String id = "transaction" + _nextTransaction++;
                _transactions.put(id, path);
                return new MapElem().add("transactionId", new StringElem(id)).add("transferSize", new IntegerElem(TRANSFER_SIZE));
            }
            case "putNext": {
                Element request = args.getChild(0);
                String path = _transactions.get(request.getChild("transactionId").stringValue());
                if (path == null)
                    throw new StandInException("no transaction " + request.getChild("transactionId").stringValue());
                byte[] data = (byte[]) request.getChild("data").objectValue();
                if (data.length > TRANSFER_SIZE)
                    throw new StandInException("more than " + TRANSFER_SIZE + " bytes");
                int slash = path.lastIndexOf('/');
                dir(path.substring(0, slash)).get(path.substring(slash + 1)).write(data, 0, data.length);
                return new IntegerElem(data.length);
            }
            default:
                throw new StandInException("no method " + method + " on " + ID);
        }
    }

    private Map<String, ByteArrayOutputStream> dir(String dir) {
        Map<String, ByteArrayOutputStream> files = _dirs.get(dir);
        if (files == null)
            _dirs.put(dir, files = new TreeMap<String, ByteArrayOutputStream>());
        return files;
    }
}
