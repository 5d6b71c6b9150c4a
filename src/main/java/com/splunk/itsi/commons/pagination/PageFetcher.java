package com.splunk.itsi.commons.pagination;

/**
 * Fetches the page starting at the given entry index with each page at most containing {@code pageSize} entries. {@link PaginatorImplWithOffset} will call this method for getting data.
 */
public interface PageFetcher <PageType> {
    /**
     * Fetches a page. The page may contain at most {@code pageSize} entries. The number of entries in the page may be less than {@code pageSize} once the end is reached.
     * @param startingEntryIndex index of the first entry on the page. First entry of the data has index 0.
     * @param pageSize max number of entries on the page
     * @return the page.
     */
    PageType getPage(final int startingEntryIndex, final int pageSize);
}
