/*
 * Wraps a stream of parsed source files, lets callers switch on per-language style detection and
 * size weighting, and hands back the wrapped stream. Each enable method registers a weight
 * calculator keyed by file class, and some also append peek or map stages that feed files into
 * style detectors. Nothing runs until the caller consumes the stream from detect(). As files flow
 * through, the constructor's stage adds each file's weight to a shared counter. namedStyles() and
 * getWeight() read what that consumption produced, so they belong after the stream has been
 * drained.
 */
package io.moderne.cli.parsing;

import io.moderne.serialization.bloom.Bloom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.csharp.tree.Cs;
import org.dorlerio.groovy.tree.G;
import org.dorlerio.hcl.HclVisitor;
import org.dorlerio.hcl.tree.Hcl;
import org.dorlerio.java.style.Autodetect;
import org.dorlerio.java.tree.J;
import org.dorlerio.json.JsonVisitor;
import org.dorlerio.json.tree.Json;
import org.dorlerio.kotlin.tree.K;
import org.dorlerio.properties.PropertiesVisitor;
import org.dorlerio.properties.tree.Properties;
import org.dorlerio.protobuf.ProtoVisitor;
import org.dorlerio.protobuf.tree.Proto;
import org.dorlerio.scala.tree.S;
import org.dorlerio.style.NamedStyles;
import org.dorlerio.text.PlainText;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Xml;
import org.dorlerio.yaml.YamlVisitor;
import org.dorlerio.yaml.tree.Yaml;

public class Autodetections {
    /**
     * Each enable method that adds a stage reassigns this field, so stages run in the order the
     * enable methods were called, after the constructor's weighting stage.
     */
    private Stream<SourceFile> sourceFiles;
    /**
     * Deferred builders, one per Java, Groovy, Gradle or Kotlin enable call, run only by
     * namedStyles().
     */
    private final List<Supplier<NamedStyles>> stylesByType = new ArrayList<>();
    /**
     * Lookup uses a file's exact runtime class, so a subclass of a registered type adds no weight,
     * and a later put for the same class replaces the earlier calculator.
     */
    private final Map<Class<? extends SourceFile>, Function<SourceFile, Long>> weightCalculators = new HashMap<>();
    /**
     * One filter is shared by every bloom-based calculator across all files for this instance's
     * lifetime, so a tree identity already recorded is not counted again.
     */
    private final Bloom bloom = Bloom.construct(new long[0], 1.0);
    private final AtomicLong weight = new AtomicLong();

    public Autodetections(Stream<SourceFile> sourceFiles) {
        // The map is read when files flow, not here, so enable calls made after construction still
        // affect weighting. This stage sits before any stage added later, so an XML document is
        // weighed before its style marker is attached.
        this.sourceFiles = sourceFiles.peek(sourceFile -> {
            Function<SourceFile, Long> weightCalculator = weightCalculators.get(sourceFile.getClass());
            if (weightCalculator != null) {
                weight.addAndGet(weightCalculator.apply(sourceFile));
            }
        });
    }

    public long getWeight() {
        // Stays 0 until the stream from detect() is consumed.
        return weight.longValue();
    }

    public Autodetections enableAll() {
        // Scala is not part of this chain, so enableScala must be called separately.
        return enableResources()
                .enableCSharp()
                .enableJava()
                .enableGroovy()
                .enableGradle()
                .enableKotlin();
    }

    public Autodetections enableResources() {
        return enableHcl()
                .enableJson()
                .enablePlainText()
                .enableProperties()
                .enableProto()
                .enableXml()
                .enableYaml();
    }

    public Autodetections enableHcl() {
        HclVisitor<AtomicLong> visitor = new HclVisitor<AtomicLong>() {
            @Override
            public Hcl visit(@Nullable Tree tree, AtomicLong p) {
                // Counts every non-null tree the visitor reaches, and that node count becomes the
                // file's weight.
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        // A fresh counter for each file keeps counts from leaking between files while the one
        // visitor is reused.
        weightCalculators.put(Hcl.ConfigFile.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableJava() {
        Autodetect.Detector detector = Autodetect.detector();
        // Every file in the stream is handed to the detector, not only Java ones.
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);

        weightCalculators.put(J.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableGroovy() {
        org.dorlerio.groovy.style.Autodetect.Detector detector = org.dorlerio.groovy.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(cu -> {
            // Gradle scripts are left to enableGradle's detector, so the two detectors split files
            // by the .gradle suffix.
            if (!cu.getSourcePath().toString().endsWith(".gradle")) {
                detector.sample(cu);
            }
        });
        stylesByType.add(detector::build);

        weightCalculators.put(G.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableGradle() {
        org.dorlerio.gradle.style.Autodetect.Detector detector = org.dorlerio.gradle.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(cu -> {
            if (cu.getSourcePath().toString().endsWith(".gradle")) {
                detector.sample(cu);
            }
        });
        stylesByType.add(detector::build);

        // Uses the same key as enableGroovy, so this replaces that calculator; both draw on the
        // shared bloom filter, so the weighting behaves the same.
        weightCalculators.put(G.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableCSharp() {
        // C# gets weight only, and no style detector is registered.
        weightCalculators.put(Cs.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableScala() {
        // Scala gets weight only, and no style detector is registered.
        weightCalculators.put(S.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    private Function<SourceFile, Long> bloomFilterWeight() {
        // The predicate returns true the first time a given identity hash reaches it and records
        // that hash, and false whenever mayContain already reports it. A tree object shared by two
        // compilation units is weighed in the first and skipped in the second. Distinct trees
        // whose identity hashes collide are skipped as well.
        return file -> file.getWeight(t -> {
            int id = System.identityHashCode(t);
            if (bloom.mayContain(id)) {
                return false;
            }
            bloom.add(id);
            return true;
        });
    }

    public Autodetections enableJson() {
        JsonVisitor<AtomicLong> visitor = new JsonVisitor<AtomicLong>() {
            @Override
            public Json visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Json.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }


    public Autodetections enableKotlin() {
        org.dorlerio.kotlin.style.Autodetect.Detector detector = org.dorlerio.kotlin.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);
        weightCalculators.put(K.CompilationUnit.class, bloomFilterWeight());

        return this;
    }

    public Autodetections enablePlainText() {
        // Plain text counts every tree, with no deduplication.
        weightCalculators.put(PlainText.class, file -> file.getWeight(t -> true));
        return this;
    }

    public Autodetections enableProperties() {
        PropertiesVisitor<AtomicLong> visitor = new PropertiesVisitor<AtomicLong>() {
            @Override
            public Properties visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Properties.File.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableProto() {
        ProtoVisitor<AtomicLong> visitor = new ProtoVisitor<AtomicLong>() {
            @Override
            public Proto visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Proto.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableXml() {
        // Each XML document is sampled on its own and carries its detected style as a marker.
        sourceFiles = sourceFiles.map(file -> {
            // map is used rather than peek because the document is replaced by a copy. The
            // detector's result never reaches stylesByType, so namedStyles() holds no XML entry.
            if (file instanceof Xml.Document) {
                org.dorlerio.xml.style.Autodetect.Detector detector = org.dorlerio.xml.style.Autodetect.detector();
                Xml.Document xml = (Xml.Document) file;
                detector.sample(xml);
                // The reassigned copy carrying the marker is what flows downstream in place of the
                // original document.
                xml = xml.withMarkers(xml.getMarkers().add(detector.build()));
                return xml;
            }
            return file;
        });
        XmlIsoVisitor<AtomicLong> visitor = new XmlIsoVisitor<AtomicLong>() {
            @Override
            public Xml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Xml.Document.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableYaml() {
        YamlVisitor<AtomicLong> visitor = new YamlVisitor<AtomicLong>() {
            @Override
            public Yaml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Yaml.Documents.class, file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Stream<SourceFile> detect() {
        // The stream is lazy and single-use: detectors take samples and weight accrues only when a
        // terminal operation runs on it.
        return sourceFiles;
    }


    public List<NamedStyles> namedStyles() {
        // Builds each registered detector in registration order from whatever samples it has taken
        // so far, so calling this before the stream is drained gives styles built from partial or
        // no samples.
        return stylesByType.stream().map(Supplier::get).collect(Collectors.toList());
    }
}
