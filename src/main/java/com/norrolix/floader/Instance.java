/*
 * Holds one native loader handle and forwards each operation to a static native method that takes
 * that handle first. A static block loads the native libraries once and picks the loader library
 * by operating system. The expected order is allocInstance, then setAttribute calls, then
 * initializeInstance, then per-thread binding and sending, for example through DataConvertor, and
 * finally finish, unitialize and free. The initialized flag enforces part of this order, and
 * handle -1 marks an instance that was never allocated or has been freed.
 */
package com.norrolix.floader;

public class Instance {


    //本地函数
    private static native long fldr_Alloc_Instance();
    private static native boolean fldr_Set_Attribute(long hins, int attr_type, String attr_val);
    private static native String fldr_Get_Attribute(long hins, int attr_type);
    private static native boolean fldr_Initialize_Instance(long hins, String url, String user_name, String user_pwd, String load_mode);
    /**
     * barrel_id receives the vertical argument of DataConvertor.sendRows.
     */
    private static native boolean fldr_Send_Rows(long hins, long row_arry_cnt, int thread_id, int barrel_id);
    private static native boolean fldr_Bind_Columns(long hins, int column_nr, int bind_data_type, String datefmt, Object datas_arry, int maxlen, int[] ind_len, int thread_id);
    private static native boolean fldr_Bind_Columns_Direct(long hins, int column_nr, int bind_data_type, String format, Object datas_arry, int maxlen, int[] ind_len, int thread_id);
    private static native long fldr_Batch(long hins);
    private static native boolean fldr_Finish_Inner(long p_instance);
    private static native boolean fldr_Unitialize_Inner(long p_instance);
    private static native void fldr_Free_Instance(long hins);
    private static native String fldr_Get_ErrorMsg(long p_instance);
    private static native long fldr_Set_Control(long p_instance, String ctrl);
    private static native long fldr_Get_Sendrows(long p_instance);

    /**
     * allocInstance overwrites this with the native result, and free restores -1.
     */
    private long handle = -1;
    /**
     * Set only by a successful initializeInstance; once true setAttribute is refused, and while
     * false unitialize is refused.
     */
    private boolean initialized;
    private boolean finished;

    /* os type */
    public static final int OS_WINDOWS = 1;
    public static final int OS_OTHER = 2;
    //加载动态库
    static {
        // These loads run once, when the class is first initialized; if a library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("dmutl");
        System.loadLibrary("dmelog");
        System.loadLibrary("dmos");
        System.loadLibrary("dmmem");
        System.loadLibrary("dmcpr");
        System.loadLibrary("dmcvt");
        System.loadLibrary("dmstrt");
        System.loadLibrary("dmcfg");
        System.loadLibrary("dmcyt");
        System.loadLibrary("dmcomm");
        System.loadLibrary("dmuthr");
        System.loadLibrary("dmcalc");
        System.loadLibrary("dmsys");
        System.loadLibrary("dmfil");
        System.loadLibrary("dmtimer");
        System.loadLibrary("dmqlz");
        System.loadLibrary("dmzip2");
        System.loadLibrary("dmdta");
        System.loadLibrary("dmmal");
        System.loadLibrary("dmrarch");
        System.loadLibrary("dmrlog");
        System.loadLibrary("dmsbtree");
        System.loadLibrary("dmknl");
        System.loadLibrary("dmstg");
        System.loadLibrary("dmnsort");
        System.loadLibrary("dmckpt");
        System.loadLibrary("dmmout");
        System.loadLibrary("dmbtr");
        System.loadLibrary("dmblb");
        System.loadLibrary("dmobsv");
        System.loadLibrary("dmlic");
        System.loadLibrary("dmlnk");
        System.loadLibrary("dmregex");
        System.loadLibrary("dmclientlex");
        System.loadLibrary("dmdct");
        System.loadLibrary("dmbcast");
        // Only the loader library name differs by platform; the binding library loaded next is the
        // same on both.
        if (getOS() == OS_WINDOWS) {
            System.loadLibrary("dmfldr_dll");
        } else {
            System.loadLibrary("dmfldr");
        }
        System.loadLibrary("dmfldr_dll_java");
        System.loadLibrary("dmmsg");
        System.loadLibrary("dmdpi");
    }

    public boolean allocInstance() {
        handle = fldr_Alloc_Instance();
        // Zero from the native call signals that allocation failed.
        if (handle == 0) {
            return false;
        }
        finished = false;
        return true;
    }

    public boolean initializeInstance(String url, String user_name, String user_pwd, String load_mode) {
        boolean bSucc = fldr_Initialize_Instance(handle, url, user_name, user_pwd, load_mode);
        if (bSucc) {
            initialized = true;
            finished = false;
        }
        return bSucc;
    }

    public boolean setAttribute(int attr_type, String attr_val) {
        if (initialized) return false;
        // Null or empty values are refused before any native call.
        if(attr_val == null || attr_val.length() == 0) return false;

        // The process, insert and commit row attributes are refused for writing whatever the
        // value.
        if (attr_type == Properties.FLDR_ATTR_PROCESS_ROWS ||
                attr_type == Properties.FLDR_ATTR_INSERT_ROWS ||
                attr_type == Properties.FLDR_ATTR_COMMIT_ROWS)
            return false;

        return fldr_Set_Attribute(handle, attr_type, attr_val);
    }

    public String getAttribute(int attr_type){
        return fldr_Get_Attribute(handle, attr_type);
    }

    public boolean fldr_Bind_Columns_ex(int column_nr, int bind_data_type, String datefmt, Object datas_arry, int maxlen, int[] ind_len, int thread_id){
        return fldr_Bind_Columns(handle, column_nr, bind_data_type, datefmt, datas_arry, maxlen, ind_len, thread_id);
    }

    public boolean fldr_Bind_Columns_Direct_ex(int column_nr, int bind_data_type, String format, Object datas_arry, int maxlen, int[] ind_len, int thread_id){
        return fldr_Bind_Columns_Direct(handle, column_nr, bind_data_type, format, datas_arry, maxlen, ind_len, thread_id);
    }

    public boolean fldr_Send_Rows_ex(long row_arry_cnt, int thread_id, int barrel_id){
        return fldr_Send_Rows(handle, row_arry_cnt, thread_id, barrel_id);
    }

    public long setControl(String ctrls){
        return fldr_Set_Control(handle, ctrls);
    }

    public long getSendRows(){
        // Before allocation or after free, no native call is made and 0 is returned.
        if(handle != -1){
            return fldr_Get_Sendrows(handle);
        }else{
            return 0;
        }
    }

    public long batch(){
        return fldr_Batch(handle);
    }

    public boolean finish(){
        return fldr_Finish_Inner(handle);
    }

    public boolean unitialize(){
        // Returns false without a native call unless initializeInstance succeeded earlier.
        if(!initialized)
            return false;
        return fldr_Unitialize_Inner(handle);
    }

    public void free(){
        if (handle != -1 ) {
            fldr_Free_Instance(handle);
            // Resetting to -1 makes a second free do nothing and makes getSendRows return 0.
            handle = -1;
        }
    }

    public String getErrorMsg(){
        return fldr_Get_ErrorMsg(this.handle);
    }

    public static void main(String[] args) {
        // Allocates a handle and exits without initializing or freeing it, so only library loading
        // and allocation run.
        Instance ins = new Instance();
        ins.allocInstance();
    }

    private static int getOS() {
        // Only the os.name prefix is checked: a name beginning with "Win" gives OS_WINDOWS, and
        // any other name, such as "Linux", gives OS_OTHER.
        if (System.getProperty("os.name").startsWith("Win")) {
            return OS_WINDOWS;
        } else {
            return OS_OTHER;
        }
    }
}
