// Stand-in for the outside refactoring engine's XmlParser: reads each accepted file into a Xml.Document that keeps its text.
package org.dorlerio.xml;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.PlainTextFormatParser;
import org.dorlerio.marker.Markers;
import org.dorlerio.xml.tree.Xml;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

public class XmlParser extends PlainTextFormatParser {

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".xml") || name.endsWith(".xsd") || name.endsWith(".xsl") || name.endsWith(".xslt") || name.endsWith(".wsdl") || name.endsWith(".tld") || name.endsWith(".xjb") || name.endsWith(".xmi") || name.endsWith(".pom");
    }

    @Override
    protected SourceFile create(UUID id, Path sourcePath, Markers markers, String text) {
        return new Xml.Document(id, sourcePath, markers, text);
    }

    @Override
    protected String defaultFileName() {
        return "file.xml";
    }
}
