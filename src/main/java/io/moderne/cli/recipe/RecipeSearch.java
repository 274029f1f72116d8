package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.lucene.analysis.en.EnglishAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.jspecify.annotations.Nullable;
import org.dorlerio.marketplace.RecipeListing;
import org.dorlerio.marketplace.RecipeMarketplace;

/**
 * Full-text search over recipe short names and display names in a marketplace.
 */
public class RecipeSearch {

    /**
     * Indexing and query parsing share this analyzer so both stem and tokenize alike. Changing one
     * side alone would make queries miss terms.
     */
    static final EnglishAnalyzer ANALYZER = new EnglishAnalyzer();

    /**
     * Weight of the log-scaled recipe count in the boost applied to the lexical match score.
     */
    private static final double RECIPE_COUNT_WEIGHT = 0.02;

    /**
     * The in-memory index is rebuilt for each instance and never persisted.
     */
    private final Directory directory;
    private final RecipeMarketplace recipeMarketplace;

    /**
     * Builds a Lucene index from the recipe marketplace in-memory for each search session.
     * <p>
     * Lucene's scoring is used, with a reweighting based on recipe count.
     *
     * @param workingDir the working dir to load a local marketplace file from
     */
    public RecipeSearch(@Nullable Path workingDir) {
        // The index covers the global catalog plus the working directory's local marketplace, if
        // there is one.
        recipeMarketplace = new RecipeMarketplaceConfiguration().open(workingDir);
        directory = buildIndex(recipeMarketplace);
    }

    /**
     * Build a static in-memory index from a given recipe marketplace.
     */
    public static RecipeSearch fromMarketplace(RecipeMarketplace marketplace) {
        return new RecipeSearch(marketplace, buildIndex(marketplace));
    }

    private RecipeSearch(RecipeMarketplace recipeMarketplace, Directory directory) {
        this.recipeMarketplace = recipeMarketplace;
        this.directory = directory;
    }

    private static Directory buildIndex(RecipeMarketplace recipeMarketplace) {
        try {
            ByteBuffersDirectory directory = new ByteBuffersDirectory();
            IndexWriterConfig config = new IndexWriterConfig(ANALYZER);
            IndexWriter indexWriter = new IndexWriter(directory, config);
            for (RecipeListing recipe : recipeMarketplace.getAllRecipes()) {
                Document document = new Document();
                // Recipe IDs are used as primary keys and matched on exactly.
                document.add(new StringField("id", recipe.getName(), Field.Store.YES));
                // The last segment of the recipe name is indexed as its short name
                String[] parts = recipe.getName().split("\\.");
                // For example, "org.dorlerio.java.ChangeType" is indexed as "ChangeType". A
                // name with no dot is indexed whole.
                document.add(new TextField("shortName", parts[parts.length - 1], Field.Store.YES));
                document.add(new TextField("displayName", recipe.getDisplayName(), Field.Store.YES));
                indexWriter.addDocument(document);
            }
            // Closing commits the writer. Without it, DirectoryReader.open would find no index in
            // the directory.
            indexWriter.close();
            return directory;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public SearchResult search(List<String> queryTerms, int limit) {
        try (IndexReader indexReader = DirectoryReader.open(directory)) {
            IndexSearcher searcher = new IndexSearcher(indexReader);
            // Use a query parser to allow the query to be specified as text.
            Query query = new MultiFieldQueryParser(new String[]{"shortName", "displayName"}, ANALYZER)
                    .parse(String.join(" ", queryTerms));
            // The limit is applied to the raw Lucene score, before the recipe-count boost. The
            // boost can only reorder within the top limit hits, never pull in a lower one.
            TopDocs topDocs = searcher.search(query, limit);
            // totalHits counts matches beyond the limit, so it can exceed the number of recipes
            // returned.
            long totalHits = Objects.requireNonNull(topDocs.totalHits).value();
            List<ScoredRecipe> scored = new ArrayList<>();
            for (ScoreDoc scoreDoc : topDocs.scoreDocs) {
                Document doc = searcher.storedFields().document(scoreDoc.doc);
                RecipeListing recipe = recipeMarketplace.findRecipe(doc.get("id"));
                // Hits whose id no longer maps to a listing are dropped, so the result can be
                // shorter than the limit.
                if (recipe != null) {
                    // Boost the score by the log-scaled recipe count
                    double boost = 1.0 + log2(Math.max(recipe.getRecipeCount(), 1)) * RECIPE_COUNT_WEIGHT;
                    scored.add(new ScoredRecipe(recipe, (float) (scoreDoc.score * boost)));
                }
            }
            // The sort is by descending adjusted score. Because List.sort is stable, ties keep
            // Lucene's order.
            scored.sort(Comparator.comparingDouble(ScoredRecipe::adjustedScore).reversed());
            List<RecipeListing> recipes = scored.stream().map(ScoredRecipe::recipe).collect(Collectors.toList());
            return new SearchResult(recipes, totalHits);
        } catch (IOException | ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public record SearchResult(List<RecipeListing> recipes, long totalHits) {
    }

    private static double log2(double x) {
        // Java has no built-in log2, so it is computed by change of base.
        return Math.log(x) / Math.log(2.0);
    }

    private record ScoredRecipe(RecipeListing recipe, float adjustedScore) {
    }
}
