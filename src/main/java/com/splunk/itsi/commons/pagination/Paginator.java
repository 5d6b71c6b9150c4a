package com.splunk.itsi.commons.pagination;

import java.util.Iterator;

/**
 * An iterator that iterates by pages. Specially useful for getting data using pagination.
 * @see PaginatorImplWithOffset
 */
public interface Paginator<PageType> extends Iterator<PageType> {
    /**
     * Returns the previous page if any or {@code null} if the current page is the first page. This operation will also make {@link Iterator#hasNext()} return {@code true} unless the current page is the first page.
     */
    PageType previous();
}
