// Stand-in for the billing host: one page of a paged list.
package ru.seltevo.common.model;

public class Page
{
    private final int pageIndex;
    private final int pageSize;
    private int recordCount;

    /** pageIndex counts from 1; a pageSize of 0 or less means no paging. */
    public Page( int pageIndex, int pageSize )
    {
        this.pageIndex = Math.max( 1, pageIndex );
        this.pageSize = pageSize;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public int getPageFirstRecordNumber()
    {
        return ( pageIndex - 1 ) * Math.max( pageSize, 0 );
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public void setRecordCount( int recordCount )
    {
        this.recordCount = recordCount;
    }

    public int getPageCount()
    {
        return pageSize <= 0 ? 1 : Math.max( 1, ( recordCount + pageSize - 1 ) / pageSize );
    }
}
