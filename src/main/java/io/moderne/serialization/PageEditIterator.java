/*
 * Streams edits lazily across a list of stored page files. Each ".map" page is read as JSON edits
 * together with its ".lst" sibling of source files, wrapped in a StoredPage, and handed out one
 * edit at a time. A page filter sees each loaded page with its zero-based index, and an edit
 * filter sees each edit with its index within the page; rejected items are skipped. hasNext and
 * next both call advance, which buffers one edit in nextEditValue, so hasNext may read files.
 */
package io.moderne.serialization;

import io.micrometer.core.instrument.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.commons.compress.compressors.CompressorException;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

final class PageEditIterator implements Iterator<ModerneLargeSourceSet$Edit> {
    private final Iterator<File> pageFiles;
    private final BiPredicate<Integer, StoredPage> pageFilter;
    private final BiPredicate<Integer, ModerneLargeSourceSet$Edit> editFilter;
    /**
     * Starts at -1 and is raised for every loaded page, including pages the filter rejects.
     * Callers read it as the index of the current page.
     */
    int pageIndex;
    @Nullable
    private Iterator<ModerneLargeSourceSet$Edit> editIterator;
    /**
     * Reset to 0 for each page, and raised for every edit tested, whether accepted or not.
     */
    private int editCounter;
    @Nullable
    private StoredPage currentPage;
    /**
     * Its serializer is used for every page read, so it may be null only when there are no pages.
     */
    private ModerneLargeSourceSet owner;
    @Nullable
    private ModerneLargeSourceSet$Edit nextEditValue;

    PageEditIterator(@Nullable ModerneLargeSourceSet owner, List<File> pages,
                     BiPredicate<Integer, StoredPage> pageFilter,
                     BiPredicate<Integer, ModerneLargeSourceSet$Edit> editFilter) {
        this.owner = owner;
        pageIndex = -1;
        // A null list behaves like an empty one.
        pageFiles = (pages == null ? Collections.<File>emptyIterator() :
                pages.iterator());
        this.pageFilter = pageFilter;
        this.editFilter = editFilter;
    }

    PageEditIterator(@Nullable ModerneLargeSourceSet owner, List<File> pages) {
        this(owner, pages, (a, b) -> true, (a, b) -> true);
    }

    @Override
    public final boolean hasNext() {
        advance();
        if (nextEditValue != null) {
            return true;
        }
        return false;
    }


    public final ModerneLargeSourceSet$Edit nextEdit() {
        advance();
        if (nextEditValue != null) {
            ModerneLargeSourceSet$Edit next = nextEditValue;
            nextEditValue = null;
            return next;
        }
        // Exhaustion is signalled with IndexOutOfBoundsException, not NoSuchElementException.
        throw new IndexOutOfBoundsException("No more edits available");
    }

    private void advance() {
        if (nextEditValue != null) {
            return;
        }

        while (true) {
            // Moves to a new page only when the current one has no edits left, so after an
            // accepted edit the next call resumes the same page.
            loadNextPage();
            if (currentPage == null || editIterator == null) {
                return;
            }
            while (editIterator.hasNext()) {
                ModerneLargeSourceSet$Edit nextEdit = editIterator.next();
                // Every edit drawn, even one the filter rejects, is linked to its page.
                nextEdit.page = currentPage;
                // Post-increment: the first edit of a page is tested with index 0.
                if (editFilter.test(editCounter++, nextEdit)) {
                    nextEditValue = nextEdit;
                    return;
                }
            }
        }
    }

    private void loadNextPage() {
        if (currentPage == null || editIterator == null || !editIterator.hasNext()) {
            while (pageFiles.hasNext()) {
                File page = pageFiles.next();
                // "edits-0-3.map" becomes "edits-0-3.lst". The .lst file is opened before the page
                // is parsed, so a missing sibling fails the read.
                File sources = page.toPath().resolveSibling(page.getName().replace(".map", ".lst")).toFile();
                try (FileInputStream fis = new FileInputStream(sources)) {
                    Timer.Sample sample = Timer.start();
                    List<ModerneLargeSourceSet$Edit> edits = owner.serializer.getMapper().readValue(page, new EditListTypeReference(this));
                    List<SourceFile> added = owner.serializer.read(fis);
                    // Only successful reads are timed; an exception skips stop.
                    sample.stop(ModerneLargeSourceSet.loadEditPageTimer);

                    currentPage = new StoredPage(edits, added);
                    editIterator = currentPage.getEdits().iterator();

                    editCounter = 0;
                    pageIndex++;
                    // A rejected page still uses up a pageIndex value. The loop then reads the
                    // next file, and when none is left both fields are cleared below.
                    if (!pageFilter.test(pageIndex, currentPage)) {
                        continue;
                    }
                    return;
                } catch (IOException | CompressorException e) {
                    throw new RuntimeException(e);
                }
            }
            currentPage = null;
            editIterator = null;
        }
    }

    @Override
    public final ModerneLargeSourceSet$Edit next() {
        return nextEdit();
    }
}
