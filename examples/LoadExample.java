/*
 * Loads each command-line value after the first two as one row of (id, value) into the table named
 * by the second argument, under the server directory named by the first, then prints the row
 * counts. Loading runs in a fixed order: allocate, set the table attribute, initialize, bind both
 * columns, send, batch and finish. The short-circuit chain stops at the first failing step and
 * prints the instance's error message.
 */
import com.norrolix.floader.DataConvertor;
import com.norrolix.floader.Instance;
import com.norrolix.floader.Properties;

/**
 * Loads rows (id, value) into a table: java ... LoadExample.java server-dir table value...
 * Row i gets the id i + 1 and the i-th value.
 */
public class LoadExample {
    public static void main(String[] args) {
        int n = args.length - 2;
        int[] ids = new int[n];
        byte[][] values = new byte[n][];
        for (int i = 0; i < n; i++) {
            ids[i] = i + 1;
            // getBytes encodes with the platform default charset.
            values[i] = args[i + 2].getBytes();
        }
        Instance ins = new Instance();
        if (!ins.allocInstance()) {
            System.out.println("allocInstance failed");
            return;
        }
        // Thread number 0 is the only convertor in use here.
        DataConvertor conv = new DataConvertor(ins, 0);
        if (!ins.setAttribute(Properties.FLDR_ATTR_TABLE, args[1])
                || !ins.initializeInstance(args[0], "loader", "loader", null)
                || !conv.setIntArray(1, ids, null)
                || !conv.setStringArray(2, null, values, 0, null)
                || !conv.sendRows(n, 0)
                || ins.batch() < 0
                || !ins.finish()) {
            System.out.println("load failed: " + ins.getErrorMsg());
        } else {
            System.out.println("rows sent: " + ins.getSendRows());
            System.out.println("rows committed: " + ins.getAttribute(Properties.FLDR_ATTR_COMMIT_ROWS));
        }
        // Reached after both outcomes of the load chain, so the handle is released whether the
        // load worked or not.
        ins.unitialize();
        ins.free();
    }
}
