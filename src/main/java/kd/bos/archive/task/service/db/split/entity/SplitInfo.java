/*
 * Carries one split's index, page number, page size and an optional PairPk, and flattens them into
 * a positional list for callers that want plain values.
 */
package kd.bos.archive.task.service.db.split.entity;

import java.util.ArrayList;
import java.util.List;

public class SplitInfo {

    private long index;
    private int pageNum;
    private long pageSize;
    private PairPk pairPk;

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public PairPk getPairPk() {
        return pairPk;
    }

    public void setPairPk(PairPk pairPk) {
        this.pairPk = pairPk;
    }

    /**
     * Always returns five entries in fixed order: index, pageNum, pageSize, head pk, tail pk; the
     * primitives are boxed as Long, Integer and Long.
     */
    public List toList()
    {
        List<Object> list = new ArrayList<>();
        list.add(index);
        list.add(pageNum);
        list.add(pageSize);
        if(null != pairPk){
            list.add(pairPk.getHeadPk());
            list.add(pairPk.getTailPk());
        }else{
            // Without a PairPk, two Integer zeros take the place of the pair, so the list length
            // and positions stay the same.
            list.add(0);
            list.add(0);
        }
        return list;
    }
}
