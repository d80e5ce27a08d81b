package com.bradetec.mf.framework.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A component archive as the container reads it: an expanded archive directory (or the archive
 * file itself) whose META-INF/MANIFEST.MF names
 * <ul>
 * <li>Class-Path: the archive's private classpath, paths relative to the archive;</li>
 * <li>Shared-Libraries: the names of the shared libraries the archive declares, each with a
 * manifest section "Name: &lt;library&gt;" holding its Class-Path;</li>
 * <li>Depends-On: the archives (and "$"-named shared libraries) the archive depends on.</li>
 * </ul>
 * An archive without a manifest has its own root as private classpath and nothing else.
 */
final class ExpandedSonicArchive
{
    static final URL[] EMPTY_URL_ARRAY = new URL[0];

    private static final String SHARED_LIBRARIES = "Shared-Libraries";
    private static final String DEPENDS_ON = "Depends-On";

    private File m_root;
    private Manifest m_manifest;

    ExpandedSonicArchive(File archive) throws IOException
    {
        if (archive == null || !archive.exists())
        {
            // A null archive also ends here, with "null" in the message.
            throw new FileNotFoundException("Archive not found: " + archive);
        }
        m_root = archive;
        if (archive.isDirectory())
        {
            // An expanded archive keeps its manifest at META-INF/MANIFEST.MF under the directory.
            File manifestFile = new File(archive, JarFile.MANIFEST_NAME);
            if (manifestFile.exists())
            {
                InputStream in = new FileInputStream(manifestFile);
                try
                {
                    m_manifest = new Manifest(in);
                }
                finally
                {
                    in.close();
                }
            }
        }
        else
        {
            JarFile jar = new JarFile(archive);
            try
            {
                // Only the manifest is kept. The jar is closed at once, and classpaths are turned
                // into URLs later.
                m_manifest = jar.getManifest();
            }
            finally
            {
                jar.close();
            }
        }
    }

    URL[] getPrivateClasspath()
    {
        if (m_manifest == null)
        {
            // Only an archive without a manifest falls back to its root. A manifest without
            // Class-Path gives an empty array.
            return new URL[] { toURL(m_root) };
        }
        return toURLs(m_manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH));
    }

    String[] getSharedLibraryNames()
    {
        return getNames(SHARED_LIBRARIES);
    }

    URL[] getSharedLibraryClasspath(String libraryName)
    {
        Attributes attributes = m_manifest == null ? null : m_manifest.getAttributes(libraryName);
        // A library without its own manifest section, or any library when there is no manifest,
        // gets an empty classpath.
        return attributes == null ? EMPTY_URL_ARRAY : toURLs(attributes.getValue(Attributes.Name.CLASS_PATH));
    }

    /**
     * @return the main attributes of the manifest, or null when the archive has none
     */
    Attributes getMainAttributes()
    {
        return m_manifest == null ? null : m_manifest.getMainAttributes();
    }

    String[] getDependsOn()
    {
        return getNames(DEPENDS_ON);
    }

    private String[] getNames(String attribute)
    {
        String value = m_manifest == null ? null : m_manifest.getMainAttributes().getValue(attribute);
        ArrayList names = new ArrayList();
        if (value != null)
        {
            // The default delimiters split on whitespace, and duplicate names are kept.
            StringTokenizer st = new StringTokenizer(value);
            while (st.hasMoreTokens())
            {
                names.add(st.nextToken());
            }
        }
        return (String[])names.toArray(new String[names.size()]);
    }

    private URL[] toURLs(String classpath)
    {
        // The trim keeps a leading blank from yielding an empty first token. An all-blank value
        // still gives one empty token, skipped below.
        String[] paths = classpath == null ? new String[0] : classpath.trim().split("\\s+");
        ArrayList urls = new ArrayList();
        // Paths are relative to the directory itself, or to the folder holding an archive file.
        // For example, /a/x.jar with "lib/y.jar" gives /a/lib/y.jar.
        File base = m_root.isDirectory() ? m_root : m_root.getParentFile();
        for (int i = 0; i < paths.length; i++)
        {
            if (paths[i].length() > 0)
            {
                urls.add(toURL(new File(base, paths[i])));
            }
        }
        return (URL[])urls.toArray(EMPTY_URL_ARRAY);
    }

    private static URL toURL(File file)
    {
        try
        {
            return file.getAbsoluteFile().toURI().toURL();
        }
        catch (java.net.MalformedURLException e)
        {
            // The checked exception becomes unchecked so the callers need no throws clause.
            throw new IllegalArgumentException(file.getPath());
        }
    }
}
