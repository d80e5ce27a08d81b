/*
 * Packs files and directories under a root directory into zip archives, held in memory or written
 * to a file, and unpacks archives into directories. Zipping walks the tree recursively with entry
 * names relative to the root: each directory gets an entry ending in "/", and each file's bytes
 * are copied in through the shared 1024-byte buffer. Unpacking passes each entry name through
 * resolveEntry, which rejects any name whose canonical path falls outside the destination, and
 * then copies the entry's bytes with createFile. expandZipFromBytes writes the bytes to a
 * temporary zip in the root, unpacks it with the top-level path component replaced by a prefix,
 * and then deletes the temporary file.
 */
package com.bradetec.mf.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipSerializer 
{
	///////////////////////////////
	// Test
	public static void mainTestInMemory(String[] args) throws IOException
	{
		// Zips args[0] relative to one root, then unpacks the bytes into "./dest" with the
		// top-level component renamed to "newF".
		String testPath = args[0];
		ZipSerializer writerTest = new ZipSerializer(new File("C:/test/testzip"));
		byte[] test = writerTest.zipFileOrDir(args[0]);
		ZipSerializer readerTest = new ZipSerializer(new File("./dest"));
		readerTest.expandZipFromBytes(test, "newF");
	}
	
	/**
	 * Unpacks the archive at a fixed path into a fixed destination directory.
	 */
	public static void main(String[] args) throws IOException
	{
		String testPath = args[0];
		ZipSerializer readerTest = new ZipSerializer(new File("."));
		
		String zipFile = "C:/Sonic7.7/Archives/MF/7.7/MFcontainer.zip";
		String destDir = "C:/test/testzip/MFcontainer";
		
		readerTest.expandZip(new  File( zipFile), new File(destDir));
	}
	//////////////////////////////////////
	
	byte[] m_buffer = new byte[1024];
	/**
	 * Zip entry names are relative to this directory, and expandZipFromBytes unpacks into it;
	 * expandZip does not use it.
	 */
	File m_rootParent;
	
	public ZipSerializer(File rootParent)
	{
		m_rootParent = rootParent;
	}
	
	/**
	 * @param fileName
	 * @throws IOException
	 */
	public byte[] zipFileOrDir(String fileName) throws IOException
	{
		// The zip central directory is written when zos is closed, so toByteArray must come after
		// close to return a complete archive.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
		ZipOutputStream zos = new ZipOutputStream(bytes);
		zipInternal(fileName, zos);
		zos.close();
		return bytes.toByteArray();
	}

	/**
	 * @param fileToWrite
	 * @throws IOException
	 */
	public void zipDir(File fileToWrite) throws IOException
	{
		// Adds each child of the root as its own top-level entry, so the root's own name never
		// appears in the archive.
		OutputStream output = new BufferedOutputStream(new FileOutputStream(fileToWrite));
		ZipOutputStream zos = new ZipOutputStream(output);
		String[] listOfChildren = m_rootParent.list();
		for (int i = 0; i < listOfChildren.length; i++)
		{
			zipInternal(listOfChildren[i], zos);
		}
		zos.close();
		output.close();
	}
	
	/**
	 * 
	 * @param path
	 * @param zos
	 * @throws IOException
	 */
	private void zipInternal(String path, ZipOutputStream zos) throws IOException
	{
		// Entry names are built with "/" on every platform; for example, path "conf" with child
		// "a.xml" gives the entries "conf/" and then "conf/a.xml", so a directory entry always
		// comes before its contents.
		File stateFile = new File(m_rootParent, path);
		if (stateFile.isDirectory())
		{
			// The trailing slash is what makes ZipEntry.isDirectory return true for this entry
			// when it is unpacked.
			zos.putNextEntry(new ZipEntry(path + "/"));
			String[] listOfChildren = stateFile.list();
			for (int i = 0; i < listOfChildren.length; i++)
			{
				zipInternal(path + "/" + listOfChildren[i], zos);
			}
		}
		else
		{
			zipTheFile(path, zos);
		}
	}
	
	/**
	 * 
	 * @param fileName
	 * @param zos
	 * @throws IOException
	 */
	private void zipTheFile(String fileName, ZipOutputStream zos) throws IOException
	{
		File stateFile = new File(m_rootParent, fileName);
		int count = 0;
		// The file is opened before putNextEntry, so a file that cannot be read throws before any
		// entry for it is started.
		FileInputStream fis = new FileInputStream(stateFile);
		zos.putNextEntry(new ZipEntry(fileName));
		
		while ((count = fis.read(m_buffer)) != -1)
		{
			zos.write(m_buffer, 0, count);
		}
		
		fis.close();
	}

	public void expandZipFromBytes(byte[] zippedState, String prefix) throws IOException
	{
		if (!m_rootParent.exists())
		{
			if (!m_rootParent.mkdirs())
			{
				throw new IOException(m_rootParent.getAbsolutePath() + " does not exist and cannot be created");
			}
		}
		
		if (!m_rootParent.isDirectory())
		{
			throw new IOException(m_rootParent.getAbsolutePath() + " is not a directory");
		}
		
		// The temporary file sits inside the root, so for prefix "newF" it is "newF_tmp.zip"; any
		// file already at that name is deleted first.
		File tempFile = new File(m_rootParent, prefix+"_tmp.zip");
		tempFile.delete();
		FileOutputStream fos = new FileOutputStream(tempFile);
		fos.write(zippedState);
		fos.close();
		// Unpacks into the root itself, with the archive's top-level component renamed to the
		// prefix.
		expandFromTempZip(tempFile, m_rootParent, prefix);
		tempFile.delete();
	}
	
	/**
	 * 
	 * @param zipFile
	 * @param destination
	 * @param srcRoot
	 * @throws IOException
	 */
	private void expandFromTempZip(File zipFile,
			File destination,
			String srcRoot) 
	throws IOException
	{
		// Unlike expandZip, this method creates no parent directories for file entries, so it
		// depends on each directory entry coming before its files, which is the order zipInternal
		// writes.
		final ZipFile archive = new ZipFile(zipFile);

		Enumeration entries = archive.entries();
		while(entries.hasMoreElements()) 
		{
			ZipEntry entry = (ZipEntry)entries.nextElement();
			
			// For entry "state/conf/a.xml" and srcRoot "newF", the file is resolved as
			// "newF/conf/a.xml" under the destination.
			File file = 
				resolveEntry(destination, 
						replaceRoot(entry.getName(), srcRoot)
						);
			
			if (entry.isDirectory()) 
			{
				if (!file.exists())
				{ 
					if ( !file.mkdirs())
					{
						throw new IOException("Could not create " + file.getAbsolutePath());
					}
				}
				continue;
			}
			createFile(archive.getInputStream(entry), file);
		}

		archive.close();
	}

	/**
	 * 
	 * @param zipFile
	 * @param destination
	 * @throws IOException
	 */
	public void expandZip(File zipFile,
			File destination) 
	throws IOException
	{
		// Make sure the destination exists
		if (!destination.exists() && !destination.mkdirs())
		{
			throw new IOException("Could not create " + destination.getAbsolutePath());
		}
	
		final ZipFile archive = new ZipFile(zipFile);

		Enumeration entries = archive.entries();
		while(entries.hasMoreElements()) 
		{
			ZipEntry entry = (ZipEntry)entries.nextElement();
			
			File file = resolveEntry(destination, entry.getName());
			// Creating parent directories for file entries lets archives that have no directory
			// entries still unpack.
			File parentDir = entry.isDirectory() ? file : file.getParentFile();
			if (!parentDir.exists() && !parentDir.mkdirs()) 
			{
				throw new IOException("Could not create " + parentDir.getAbsolutePath());
			}
			if (entry.isDirectory()) continue;
			createFile(archive.getInputStream(entry), file);
		}

		archive.close();
	}

	/**
	 * 
	 * @param source
	 * @param destination
	 * @throws IOException
	 */
	private void createFile(InputStream source, File destination) 
	throws IOException 
	{
	    BufferedInputStream in = new BufferedInputStream(source, m_buffer.length);
	    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(destination), m_buffer.length);
	    int read = -1;
	    // Copies until read returns zero or less; both streams are closed afterwards and their
	    // buffers are the same size as m_buffer.
	    while((read = in.read(m_buffer)) > 0)
	    {
	    	out.write(m_buffer, 0, read);
	    }
	    in.close();
	    out.close();
	}
	
	/**
	 * Resolves the given entry name against the destination directory and
	 * makes sure the result stays inside that directory.
	 * 
	 * @param destination
	 * @param name
	 * @return
	 * @throws IOException
	 */
	private static File resolveEntry(File destination, String name) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links; for destination "/d" and name "../x",
		// the target is "/x", which neither equals "/d" nor starts with "/d/", so an exception is
		// thrown.
		File file = new File(destination, name);
		String base = destination.getCanonicalPath();
		String target = file.getCanonicalPath();
		// The separator is appended so that "/dd/x" does not pass as a path inside "/d"; it is not
		// appended when base already ends with one, as with a filesystem root.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.equals(base) && !target.startsWith(prefix))
		{
			throw new IOException("Entry " + name + " is outside of " + destination.getAbsolutePath());
		}
		return file;
	}
	
	/**
	 * Replaces the top-level component of the given path with the given root.
	 * 
	 * @param path
	 * @param root
	 * @return
	 */
	private static String replaceRoot(String path, String root)
	{
		// For "a/b/c" and root "r", the recursion reaches "a", which has no parent and becomes
		// "r", and the path is then rebuilt as "r/b/c"; a path with one component returns just the
		// root.
		File f = new File(path);
		String parent = f.getParent();
		if (parent == null) return root;
		return new File(replaceRoot(parent, root), f.getName()).getPath();
	}
}
