/*
 * Stand-in for the outside platform: one column of a table as read from the database catalog; plain data.
 */
package kd.bos.xdb.tablemanager.meta;

/**
 * Holds the attributes of one catalog column in mutable fields that plain accessors set and read,
 * with no check on any value.
 */
public class Column {
    private int columnId;
    private String columnName;
    private String dataType;
    private Object dataDefault;
    private long dataLength;
    private int dataPrecision;
    private int dataScale;
    private boolean nullable;
    private String columnComment;

    public void setColumnId(int columnId) {
        this.columnId = columnId;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public Object getDataDefault() {
        return dataDefault;
    }

    public void setDataDefault(Object dataDefault) {
        this.dataDefault = dataDefault;
    }

    public long getDataLength() {
        return dataLength;
    }

    public void setDataLength(long dataLength) {
        this.dataLength = dataLength;
    }

    public int getDataPrecision() {
        return dataPrecision;
    }

    public void setDataPrecision(int dataPrecision) {
        this.dataPrecision = dataPrecision;
    }

    public int getDataScale() {
        return dataScale;
    }

    public void setDataScale(int dataScale) {
        this.dataScale = dataScale;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public String getColumnComment() {
        return columnComment;
    }

    public void setColumnComment(String columnComment) {
        this.columnComment = columnComment;
    }
}
