/*
 * Holds one column binding that DataConvertor collects: column position, type code, data, date
 * format, maximum length and the indicator/length array. Each field is set once in a constructor,
 * and only getters are exposed. The six-argument constructor passes direct as false, so only the
 * seven-argument form can mark the data as a ByteBuffer for the direct bind. The data and ind_len
 * references are stored as given rather than copied.
 */
package com.norrolix.floader;

/**
 * One column binding as DataConvertor collects it and hands it to the native bind calls. data is
 * passed on unchanged; direct marks a ByteBuffer for the direct bind.
 */
public class BindItem {
    private int colpos;
    private int type;
    private Object data;
    private String datefmt;
    private int maxlen;
    private int[] ind_len;
    private boolean direct;

    public BindItem(int colpos, int type, Object data, String datefmt, int maxlen, int[] ind_len) {
        this(colpos, type, data, datefmt, maxlen, ind_len, false);
    }

    public BindItem(int colpos, int type, Object data, String datefmt, int maxlen, int[] ind_len, boolean direct) {
        this.colpos = colpos;
        this.type = type;
        this.data = data;
        this.datefmt = datefmt;
        this.maxlen = maxlen;
        this.ind_len = ind_len;
        this.direct = direct;
    }

    public int getColpos() {
        return colpos;
    }

    public int getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    public String getDatefmt() {
        return datefmt;
    }

    public int getMaxlen() {
        return maxlen;
    }

    public int[] getInd_len() {
        return ind_len;
    }

    public boolean isDirect() {
        return direct;
    }
}
