package com.splunk.itsi.commons.pagination;

import com.splunk.itsi.commons.types.CustomType;

import java.util.NoSuchElementException;

/**
 * A paginator that fetches data by specifying the offset for pages and a page size. In other words, it can iterate through data that are sorted and
 * accessible by offset and page size. e.g. data returned in a list by a REST API call.
 * This paginator can be used with any data that are accessible using offset and page size.
 * Use {@link #PaginatorImplWithOffset(PageFetcher, NumberOfEntries, PageSize)} to instantiate.
 *
 * <p/>
 *
 * <li> Note, iterating through the entire data should be a one time operation. Object of this class shouldn't be used again and again to read the data again and again. For that reason,
 * once {@link #hasNext()} returns {@code false}, then {@code next} should never be invoked again.
 *
 * @param <PageType> the type of the page returned by the {@link PageFetcher}
 */
public class PaginatorImplWithOffset<PageType> implements Paginator<PageType> {
    /**
     * Stored without its type argument, so next() casts each fetched page back to PageType.
     */
    private final PageFetcher pageFetcher;

    /**
     * Offset of the next page to fetch. For example, with 25 entries, page size 10 and start 0,
     * pages are fetched at 0, 10 and 20; the offset then becomes 30, which is not below 25, so
     * iteration ends.
     */
    private int pageStartingEntryIndex;

    private final int totalNumberOfEntries;
    private final int pageSize;

    /**
     *
     * @param pageFetcher fetches data starting from the given entry index. The data may contain at most {@code pageSize} entries. Must not be {@code null}.
     * @param iterationStartingEntryIndex starting offset of the first page. Must be >= 0
     * @param totalNumberOfEntries number of entries in this paginator. Must be >=  0
     * @param pageSize max number of entries on a page. Must be > 0
     */
    public PaginatorImplWithOffset(final PageFetcher<PageType> pageFetcher,
                                   final EntryIndex iterationStartingEntryIndex,
                                   final NumberOfEntries totalNumberOfEntries,
                                   final PageSize pageSize) {
        // Validation runs before any field is read, so a null wrapper fails with
        // IllegalArgumentException instead of failing when its value is unboxed.
        validate(iterationStartingEntryIndex, totalNumberOfEntries, pageSize);
        this.pageFetcher = pageFetcher;
        pageStartingEntryIndex = iterationStartingEntryIndex.value;
        this.totalNumberOfEntries = totalNumberOfEntries.value;
        this.pageSize = pageSize.value;
    }

    /**
     *
     * @param pageFetcher fetches data starting from the given entry index with each page at most containing {@code pageSize} entries.  Must not be {@code null}.
     * @param totalNumberOfEntries number of entries in this paginator. Must be >= 0
     * @param pageSize max number of entries on a page. Must be > 0
     */
    public PaginatorImplWithOffset(final PageFetcher<PageType> pageFetcher,
                                   final NumberOfEntries totalNumberOfEntries,
                                   final PageSize pageSize) {
        // Iteration starts at the first entry.
        this(pageFetcher ,new EntryIndex(0), totalNumberOfEntries,pageSize);
    }

    @Override
    public boolean hasNext() {
        return hasNextPage();
    }

    /**
     *
     * @return returns the current page. Note, an empty page is still returned as a valid page of 0 entries.
     * @throws NoSuchElementException if no more pages are left
     */
    @Override
    public PageType next() {
        // Whether more pages remain depends only on the offset and the declared total, never on
        // what the fetcher returned. A short or empty page therefore does not stop iteration
        // early.
        if (hasNextPage()) {
            final PageType page = (PageType) pageFetcher.getPage(pageStartingEntryIndex, pageSize);
            // The offset always advances by the full page size, even when the fetcher returned
            // fewer entries.
            pageStartingEntryIndex += pageSize;
            return page;
        } else {
            throw new NoSuchElementException("No more entries found.");
        }
    }

    /**
     * Currently not supported. If needed we can add it in future
     */
    @Override
    public PageType previous() {
        // Always throws, so the previous-page behaviour described by Paginator does not apply to
        // this class.
        throw new UnsupportedOperationException("this operation is currently unsupported. If needed we can add it in future.");
    }

    private boolean hasNextPage() {
        // When the starting index is already at or beyond the total (including a total of 0),
        // there are no pages at all.
        return pageStartingEntryIndex < totalNumberOfEntries;
    }

    private void validate(final EntryIndex iterationStartingEntryIndex,
                          final NumberOfEntries totalNumberOfEntries,
                          final PageSize pageSize) {
        if (iterationStartingEntryIndex == null) {
            throw new IllegalArgumentException("iterationStartingEntryIndex cannot be null");
        } else if (totalNumberOfEntries == null) {
            throw new IllegalArgumentException("totalNumberOfEntries cannot be null");
        } else if (pageSize == null) {
            throw new IllegalArgumentException("pageSize cannot be null");
        } else if (totalNumberOfEntries.value < 0) {
            throw new IllegalArgumentException("Found totalNumberOfEntries = " + totalNumberOfEntries.value
                + " .But totalNumberOfEntries cannot be negative");
        } else if (pageSize.value == 0 || pageSize.value < 0) {
            throw new IllegalArgumentException("Found pageSize = " + pageSize.value
                + " .But pageSize must be greater than zero");
        } else if (iterationStartingEntryIndex.value < 0) {
            throw new IllegalArgumentException("Found iterationStartingEntryIndex = " + iterationStartingEntryIndex.value
                + " .But iterationStartingEntryIndex cannot be negative");
        }
    }

    /**
     * Each int argument has its own wrapper type, so the index, count and size cannot be swapped
     * at a call site without a compile error.
     */
    public static class EntryIndex extends CustomType<Integer> {
        public EntryIndex(final int value) {
            super(value);
        }
    }

    public static class NumberOfEntries extends CustomType<Integer> {
        public NumberOfEntries(int value) {
            super(value);
        }
    }

    public static class PageSize extends CustomType<Integer> {
        public PageSize(int value) {
            super(value);
        }
    }
}
