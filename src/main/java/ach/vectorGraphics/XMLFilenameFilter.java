package ach.vectorGraphics;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names of XML files.
 */
public class XMLFilenameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {
        return name.toLowerCase().endsWith(".xml");
    }
}
