/*
 * Collects column bindings for one loader thread and pushes them as a batch through a shared
 * Instance. Callers first add one binding per column with the set methods. Each set method checks
 * the column position and queues a BindItem with a numeric type code, an optional format string,
 * the values, a per-value byte length and the indicator array. sendRows then passes every queued
 * binding to the Instance bind call for this thread, sends the rows and empties the queue, so the
 * set calls and sendRows must be repeated for each batch.
 */
package com.norrolix.floader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DataConvertor {
    private Instance instance;
    /**
     * Passed as the thread id on every bind and on the send, so all calls made by one
     * DataConvertor use the same thread id.
     */
    private int threadNum;
    /**
     * Filled by the set methods in call order and drained by sendRows; it is public, so entries
     * can also be added or removed directly.
     */
    public ArrayList<BindItem> bindings = new ArrayList<>();

    public DataConvertor(Instance fldrIns, int id){
        instance = fldrIns;
        threadNum = id;
    }

    /**
     * With no bindings this returns true and sends nothing. With row_arry_cnt 0 the bind calls are
     * skipped but the send still happens. Otherwise the binds stop at the first one that fails, and
     * rows are sent only when every bind succeeded.
     */
    public boolean sendRows(long row_arry_cnt, int vertical){
        boolean rt = false;
        int num_bindings = bindings.size();
        if (num_bindings == 0)
            return true;

        if (row_arry_cnt == 0) {
            rt = true;
        }
        else {
            for (int i = 0; i < num_bindings; i++) {
                BindItem binding = bindings.get(i);
                // Items added by setStringArray_direct go through the direct bind call and all
                // others through the regular one, with the same argument order.
                if (binding.isDirect())
                    rt = instance.fldr_Bind_Columns_Direct_ex(binding.getColpos(),binding.getType(),binding.getDatefmt(),binding.getData(),binding.getMaxlen(),binding.getInd_len(),threadNum);
                else
                    rt = instance.fldr_Bind_Columns_ex(binding.getColpos(),binding.getType(),binding.getDatefmt(),binding.getData(),binding.getMaxlen(),binding.getInd_len(),threadNum);
                if (!rt) break;
            }
        }

        if (rt) {
            // vertical is passed through unchanged as the native barrel id.
            rt = instance.fldr_Send_Rows_ex(row_arry_cnt,threadNum, vertical);
        }
        //释放内存
        bindings.clear();
        // The queue is cleared on every path that reaches here, including a failed bind, so a
        // retry must add its bindings again.
        return rt;
    }

    public boolean setString(int colpos, String datafmt, String datas, int maxlen){
        // Column positions 0 through 2048 inclusive are accepted; for example colpos 2049 queues
        // nothing and returns false, and every setter below applies the same check.
        if(colpos < 0 || colpos > 2048) return false;
        String[] vals = new String[1];
        vals[0] = datas;
        int len = -1;
        // The indicator holds the byte count under the platform default charset, e.g. 3 for "abc",
        // or -1 when datas is null; a multibyte character counts as several bytes.
        if(datas != null) len = datas.getBytes().length;
        int[] ind_len = new int[1];
        ind_len[0] = len;
        // Type code 2 is shared with both string-array setters, and the caller's maxlen is passed
        // on unchanged.
        bindings.add(new BindItem(colpos, 2, vals, datafmt, maxlen, ind_len));
        return true;
    }

    public boolean setBytes(int colpos, byte[] datas, int maxlen, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        byte[][] vals = new byte[1][];
        vals[0] = datas;
        // Unlike setString, the indicator lengths come from the caller instead of being computed.
        bindings.add(new BindItem(colpos, 1, vals, null, maxlen, ind_len));
        return true;
    }

    public boolean setTinyInt(int colpos, byte data, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        byte[] vals = new byte[1];
        vals[0] = data;
        // Scalar setters pass the Java size of the value as maxlen: 1 here, then 2, 4, 8, 4 and 8
        // for short, int, long, float and double.
        bindings.add(new BindItem(colpos, 3, vals, null, 1, ind_len));
        return true;
    }

    public boolean setShort(int colpos, short data, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        short[] vals = new short[1];
        vals[0] = data;
        bindings.add(new BindItem(colpos, 4, vals, null, 2, ind_len));
        return true;
    }

    public boolean setInt(int colpos, int data, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        int[] vals = new int[1];
        vals[0] = data;
        bindings.add(new BindItem(colpos, 5, vals, null, 4, ind_len));
        return true;
    }

    public boolean setLong(int colpos, long data, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        long[] vals = new long[1];
        vals[0] = data;
        bindings.add(new BindItem(colpos, 6, vals, null, 8, ind_len));
        return true;
    }

    public boolean setFloat(int colpos, float data, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        float[] vals = new float[1];
        vals[0] = data;
        bindings.add(new BindItem(colpos, 7, vals, null, 4, ind_len));
        return true;
    }

    public boolean setDouble(int colpos, double data, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        double[] vals = new double[1];
        vals[0] = data;
        bindings.add(new BindItem(colpos, 8, vals, null, 8, ind_len));
        return true;
    }

    public boolean setStringArray(int colpos, String datfmt, byte[][] datas_arry, int maxlen, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        // A null or empty array queues nothing but still reports success, so that column is not
        // bound in the next send.
        if (null == datas_arry || 0 == datas_arry.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 2, datas_arry, datfmt, maxlen, ind_len));
        return true;
    }

    public boolean setStringArray_direct(int colpos, String datfmt, ByteBuffer datas_arry, int maxlen, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        // Only null is skipped here; the buffer is queued whatever its remaining size, with the
        // direct flag set.
        if (null == datas_arry) {
            return true;
        }
        bindings.add(new BindItem(colpos, 2, datas_arry, datfmt, maxlen, ind_len, true));
        return true;
    }

    public boolean setBytesArray(int colpos, byte[][] datas_array, int maxlen, int[] ind_len){
        if(colpos < 0 || colpos > 2048) return false;
        if (null == datas_array || 0 == datas_array.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 1, datas_array, null, maxlen, ind_len));
        return true;
    }

    public boolean setTinyIntArray(int colpos, byte[] dval, int[] ind_len){
        // For the primitive-array setters a null array returns false, while an empty one returns
        // true and queues nothing.
        if(dval == null || colpos < 0 || colpos > 2048) return false;
        if (null == dval || 0 == dval.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 3, dval, null, 1, ind_len));
        return true;
    }

    public boolean setShortArray(int colpos, short[] dval, int[] ind_len){
        if(dval == null || colpos < 0 || colpos > 2048) return false;
        if (null == dval || 0 == dval.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 4, dval, null, 2, ind_len));
        return true;
    }

    public boolean setIntArray(int colpos, int[] dval, int[] ind_len){
        if(dval == null || colpos < 0 || colpos > 2048) return false;
        if (null == dval || 0 == dval.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 5, dval, null, 4, ind_len));
        return true;
    }

    public boolean setLongArray(int colpos, long[] dval, int[] ind_len){
        if(dval == null || colpos < 0 || colpos > 2048) return false;
        if (null == dval || 0 == dval.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 6, dval, null, 8, ind_len));
        return true;
    }

    public boolean setFloatArray(int colpos, float[] dval, int[] ind_len){
        if(dval == null || colpos < 0 || colpos > 2048) return false;
        if (null == dval || 0 == dval.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 7, dval, null, 4, ind_len));
        return true;
    }

    public boolean setDoubleArray(int colpos, double[] dval, int[] ind_len){
        if(dval == null || colpos < 0 || colpos > 2048) return false;
        if (null == dval || 0 == dval.length) {
            return true;
        }
        bindings.add(new BindItem(colpos, 8, dval, null, 8, ind_len));
        return true;
    }
}
