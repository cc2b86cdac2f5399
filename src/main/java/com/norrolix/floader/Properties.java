/*
 * Integer attribute ids that callers pass as attr_type to Instance.setAttribute and
 * Instance.getAttribute. The numbering has gaps, so only the listed values have names here.
 * Instance.setAttribute refuses the insert, commit and process row ids (12, 13, 14) before any
 * native call. It also refuses every id once the instance is initialized, so setting attributes
 * must come before initializeInstance.
 */
package com.norrolix.floader;

public class Properties {
    public static final int FLDR_ATTR_SERVER = 1;
    public static final int FLDR_ATTR_UID = 2;
    public static final int FLDR_ATTR_PWD = 3;
    public static final int FLDR_ATTR_PORT = 4;
    public static final int FLDR_ATTR_TABLE = 5;
    public static final int FLDR_ATTR_SET_INDENTITY = 6;
    public static final int FLDR_ATTR_DATA_SORTED = 8;
    public static final int FLDR_ATTR_INDEX_OPTION = 9;
    public static final int FLDR_ATTR_DATA_SIZE = 11;
    /**
     * This id and the next two make setAttribute return false without reaching native code.
     */
    public static final int FLDR_ATTR_INSERT_ROWS = 12;
    public static final int FLDR_ATTR_COMMIT_ROWS = 13;
    public static final int FLDR_ATTR_PROCESS_ROWS = 14;
    public static final int FLDR_ATTR_SEND_NODE_NUM = 15;
    public static final int FLDR_ATTR_ERROR_ROWS = 16;
    public static final int FLDR_ATTR_BAD_FILE = 17;
    public static final int FLDR_ATTR_DATA_CHAR_SET = 19;
    public static final int FLDR_ATTR_CTRL_FILE = 22;
    public static final int FLDR_ATTR_LOG_FILE = 24;
    public static final int FLDR_ATTR_SKIP_ROWS = 25;
    public static final int FLDR_ATTR_LOAD_ROWS = 26;
    public static final int FLDR_ATTR_READ_ROWS = 27;
    public static final int FLDR_ATTR_DIRECT_MODE= 28;
    public static final int FLDR_ATTR_ROWS_COMMIT= 29;
    public static final int FLDR_ATTR_ERRORS_PERMIT = 30;
    public static final int FLDR_ATTR_LOAD_MODE = 31;
    public static final int FLDR_ATTR_DISPLAY_LOG = 32;
    public static final int FLDR_ATTR_MPP_NODES = 33;
    public static final int FLDR_ATTR_MPP_CLIENT = 34;
    public static final int FLDR_ATTR_SSL_PATH = 35;
    public static final int FLDR_ATTR_LOB_DIRECTORY = 36;
    public static final int FLDR_ATTR_MPP_LOCAL_FLAG = 37;
    public static final int FLDR_ATTR_BUFFER_SIZE = 38;
    public static final int FLDR_ATTR_NULL_MODE = 39;
    public static final int FLDR_ATTR_LOCAL_CODE = 40;
    public static final int FLDR_ATTR_SSL_PWD = 41;
    public static final int FLDR_ATTR_TASK_THREAD_NUM = 42;
    public static final int FLDR_ATTR_SERVER_BLDR_NUM =     47;
    public static final int FLDR_ATTR_BDTA_SIZE =           48;
    public static final int FLDR_ATTR_COMMPRESS_FLAG =      49;
    public static final int FLDR_ATTR_BLOB_TYPE =           50;
    public static final int FLDR_ATTR_OCI_DIRECTORY =       51;
}
