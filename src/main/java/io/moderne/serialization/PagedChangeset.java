package io.moderne.serialization;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import io.moderne.serialization.buffer.SourceFileIterator;

import org.dorlerio.Changeset;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

/**
 * Changeset backed by the edit pages stored for a ModerneLargeSourceSet.
 */
public final class PagedChangeset implements Changeset {
    /**
     * Errors come first in the changeset's order. Offsets from 0 up to pageMatchCount address
     * error pages, and later offsets address edit pages. pageMatches and pageMatchCount refer to
     * error pages.
     */
    private final int pageMatchCount;
    private final int totalSize;
    @Nullable
    private Integer invisibleCount;
    @Nullable
    private final List<EditPointer> pageMatches;
    @Nullable
    private final List<EditPointer> editMatches;
    @Nullable
    private final List<Result> cachedPage;
    private ModerneLargeSourceSet owner;

    /**
     * Create a new PagedChangeset from the current stored state of the ModerneLargeSourceSet.
     *
     * @param owner  the ModerneLargeSourceSet owning the changeset.
     * @param filter filter applied to the results
     */
    public PagedChangeset(ModerneLargeSourceSet owner, ChangesetFilter filter) {
        this.owner = owner;
        int editSize;
        // With a filter, every page is read up front to collect pointers to the matches. Without
        // one, sizes come from the index and no page is read here.
        if (Boolean.TRUE.equals(filter.onlyErrors()) || filter.pathFilter() != null) {
            editMatches = new ArrayList<>();
            pageMatches = new ArrayList<>();
            collectMatches(pageMatches, owner.errorFiles, filter, true);
            collectMatches(editMatches, owner.editFiles, filter, false);
            this.pageMatchCount = pageMatches.size();
            editSize = editMatches.size();
        } else {
            pageMatches = null;
            editMatches = null;
            editSize = owner.resultIndex.editCount();
            this.pageMatchCount = owner.resultIndex.errorCount();
        }
        this.totalSize = this.pageMatchCount + editSize;
        // cachedPage is still null during this call, so the first page is always read from disk
        // here.
        cachedPage = owner.prefetch > 0 ? getPage(0, owner.prefetch) : null;
    }



    /**
     * Collect pointers to the edits in the given pages that match the filter.
     *
     * @param result       the list receiving the matching pointers.
     * @param pages        the stored page files.
     * @param filter       the filter to apply.
     * @param isErrorFiles true if the pages represent errors.
     */
    private void collectMatches(List<EditPointer> result, @Nullable List<File> pages,
                                final ChangesetFilter filter, boolean isErrorFiles) {
        PageEditIterator pei = new PageEditIterator(owner, pages);
        if (!pei.hasNext()) {
            return;
        }
        int editIndex = 0;
        while (pei.hasNext()) {
            ModerneLargeSourceSet$Edit edit = pei.nextEdit();
            if (filter.pathFilter() != null) {
                // Only the edit's path is lowercased, so a filter containing upper-case letters
                // never matches. An edit without an identifying path throws here. When onlyErrors
                // is set, only edits from error pages are kept.
                if (Objects.requireNonNull(edit.getIdentifyingPath()).toLowerCase().contains(filter.pathFilter())
                        && (isErrorFiles || !Boolean.TRUE.equals(filter.onlyErrors()))) {
                    result.add(new EditPointer(pei.pageIndex, editIndex));
                }
            } else if (Boolean.TRUE.equals(filter.onlyErrors()) && !isErrorFiles) {
                // only errors are wanted, skip this edit.
            } else {
                result.add(new EditPointer(pei.pageIndex, editIndex));
            }
            editIndex++;
        }
    }

    @Override
    public final int size() {
        return totalSize;
    }

    /**
     * @return The number of invisible edits in this changeset.
     */
    public final int invisibleSize() {
        // Computed once by reading every error and edit page, then kept for later calls.
        if (invisibleCount == null) {
            invisibleCount = 0;
            try {
                countInvisible(owner.errorFiles);
                countInvisible(owner.editFiles);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return invisibleCount;
    }

    private void countInvisible(@Nullable List<File> pages) throws IOException {
        if (pages == null) {
            return;
        }
        for (File p : pages) {
            List<ModerneLargeSourceSet$Edit> edits = owner.serializer.getMapper().readValue(p, new EditListTypeReference(null));
            for (ModerneLargeSourceSet$Edit edit : edits) {
                if (edit.isInvisible()) {
                    if (invisibleCount == null) {
                        invisibleCount = 0;
                    }
                    invisibleCount++;
                }
            }
        }
    }

    /**
     * Fetch an arbitrary page from the change set.
     *
     * @param offset the offset into the changeset to start.
     * @param size   the target size of the page to fetch.
     * @return the results of the page.
     */
    @Override
    public final List<Result> getPage(int offset, int size) {
        // The cache is used only when it extends strictly past offset + size. With 50 results
        // cached, getPage(0, 50) reads from disk again.
        if (cachedPage != null && cachedPage.size() > offset + size) {
            return cachedPage.subList(offset, Math.min(cachedPage.size(), offset + size));
        }
        List<Result> result = new ArrayList<>(size);
        // pageSize is compared with the total result size, so the edit call only fills what the
        // errors left. Edit offsets are shifted past the errors; for example, with 10 errors,
        // offset 15 starts at edit 5.
        fillPage(result, owner.errorFiles, pageMatches, offset, size);
        fillPage(result, owner.editFiles, editMatches, Math.max(0, offset - pageMatchCount), size);
        return result;
    }

    /**
     * Append results from the edit files, starting at startAt, until the result holds pageSize entries.
     */
    private void fillPage(
            List<Result> result,
            @Nullable List<File> editFiles,
            @Nullable List<EditPointer> editFilterMatches,
            int startAt, int pageSize) {
        if (editFiles == null || pageSize == 0) {
            return;
        }
        PageEditIterator pei;

        if (editFilterMatches == null) {
            int efIndex = 0;
            int efAccumSize = 0;
            for (File f : editFiles) {
                // Every edit file must have an entry in the index, or unboxing its size throws.
                // Example: sizes 4 and 6 with startAt 7 give efIndex 1 and efAccumSize 4, so 3
                // edits are skipped.
                int fileSize = owner.resultIndex.sizeOf(f);
                if (startAt < efAccumSize + fileSize) {
                    break;
                }
                efIndex += 1;
                efAccumSize += fileSize;
            }
            AtomicInteger editSkip = new AtomicInteger(startAt - efAccumSize);
            pei = new PageEditIterator(owner, editFiles.subList(efIndex, editFiles.size()),
                    (a, b) -> true,
                    (a, b) -> {
                        // Rejects the first startAt - efAccumSize edits tested, then accepts every
                        // later one.
                        return editSkip.decrementAndGet() < 0;
                    });
        } else {
            if (editFilterMatches.isEmpty()) {
                // no matches, nothing to yield.
                return;
            }
            // index walks the match pointers from startAt. Only the page of the next pointer is
            // accepted, and a hit advances to the following pointer.
            AtomicInteger index = new AtomicInteger(startAt);
            BiPredicate<Integer, StoredPage> pageFilter = (i, p) -> {
                if (editFilterMatches.size() > index.get() && i == editFilterMatches.get(index.get()).getPageIndex()) {
                    return true;
                }
                return false;
            };
            BiPredicate<Integer, ModerneLargeSourceSet$Edit> editFilterPredicate = (i, e) -> {
                if (editFilterMatches.size() > index.get() && i == editFilterMatches.get(index.get()).getEditIndex()) {
                    index.incrementAndGet();
                    return true;
                }
                return false;
            };
            pei = new PageEditIterator(owner, editFiles,
                    pageFilter, editFilterPredicate);

        }
        if (!pei.hasNext()) {
            return;
        }
        ModerneLargeSourceSet$Edit nextEdit = pei.nextEdit();

        // if we're looking at generated values we just return them from the edits directly
        while (nextEdit instanceof GeneratedEdit && result.size() < pageSize) {
            result.add(new Result(null, Objects.requireNonNull(nextEdit.getAfter())));

            if (!pei.hasNext()) {
                return; // nothing left
            }

            nextEdit = pei.nextEdit();
        }

        // a generated edit that was over the limit could be here.
        if (result.size() == pageSize) {
            return; // full
        }

        // we know at least one non-generated value needs to be added if we are still in this method.
        SourceFileIterator itr = owner.editIndex.iterator(false);
        SourceFile maybeSf;
        while (itr.hasNext() && (maybeSf = itr.nextFile()) != null) {
            final int lstIndex = itr.getCurrentIndex();
            final String lstGroup = itr.getCurrentGroup();
            // A source matches only when group, index and before path all agree with the edit.
            if (nextEdit.getLstIndex() == lstIndex && nextEdit.getLstGroup().equals(lstGroup)) {
                if (maybeSf.getSourcePath().toString().equals(nextEdit.getBeforePath())) {
                    SourceFile sf = maybeSf;
                    // A delete has no after source and carries the recipes that made the change.
                    result.add(nextEdit instanceof ModerneLargeSourceSet$Edit.Delete ?
                            new Result(sf, null, ((ModerneLargeSourceSet$Edit.Delete) nextEdit).getRecipesThatMadeChanges()) :
                            new Result(sf, Objects.requireNonNull(nextEdit.getAfter())));
                    if (result.size() >= pageSize) {
                        return;
                    }
                    if (pei.hasNext()) {
                        nextEdit = pei.nextEdit();
                    } else {
                        nextEdit = null;
                    }
                    if (nextEdit == null) {
                        return;
                    }
                    if (nextEdit.getLstIndex() != lstIndex) {
                        // move the iterator past this index.
                        itr.markIndexToSkip();
                    }
                    if (!nextEdit.getLstGroup().equals(lstGroup)) {
                        itr.markGroupToSkip();
                    }
                }
            } else {
                // No result is added for such a source; the search continues with the same edit.
                if (nextEdit.getLstIndex() != lstIndex) {
                    // count a matching source file found under a different index.
                    if (nextEdit.getLstGroup().equals(lstGroup)) {
                        if (maybeSf.getSourcePath().toString().equals(nextEdit.getBeforePath())) {
                            ModerneLargeSourceSet.editIndexOffCounter.increment();
                        }
                    }
                }
            }
        }
        return;
    }
}
