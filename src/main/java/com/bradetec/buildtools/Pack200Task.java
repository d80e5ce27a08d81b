/*
 * Ant task that Pack200-compresses each matched .jar under the configured directory, writing
 * name.jar.pack, name.jar.pack.gz, or, in repack mode, a packed-then-unpacked jar over the
 * original. execute picks the output name and pack checks it, then runs compress and, for repack,
 * uncompress through a temporary file. Packer settings set as task attributes are gathered in
 * propMap and given to both the packer and the unpacker.
 */
package com.bradetec.buildtools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.GZIPInputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

public class Pack200Task extends MatchingTask {

	private static final String EXT_JAR = ".jar";
	private static final String ERRMSG_ZF = "zipfile attribute must end";
	/**
	 * Prefix for the strip.debug and verbose keys that have no constant on Pack200.Packer.
	 */
	protected final static String COM_PREFIX =  "com.sun.java.util.jar.pack.";

	private boolean doRepack;
	private boolean doGZIP;
	private File dir;
	private boolean removeSource;
	/**
	 * Pack200 property keys to raw attribute strings, copied into the packer and unpacker
	 * properties.
	 */
	private HashMap<String,String> propMap;


	public Pack200Task() {
		doRepack = false;
		doGZIP = false;
		propMap = new HashMap<String, String>();
	}
	
	public void execute() throws BuildException {
		if ((null == dir) ||  (!dir.exists()) || (!dir.isDirectory())) {
			throw new BuildException("dir attribute is not set of not a directory.");
		}

		// Repack writes the jar back in place, so gzip output and source deletion are turned off;
		// otherwise removeSource would delete the jar just written.
		if (doRepack) {
			doGZIP = false;
			removeSource = false;
		}
		
		 DirectoryScanner ds = getDirectoryScanner(dir);
		 String[] files = ds.getIncludedFiles();
		 // A matched file not ending in .jar fails the whole build; files before it are already
		 // processed.
		 for (String file : files) {
			 if (!file.endsWith(EXT_JAR)) {
				 throw new BuildException("File "  + file + " must and with .jar");
			 }
			 // For example lib/a.jar gives lib/a.jar.pack, or lib/a.jar.pack.gz with gzip, or
			 // lib/a.jar itself when repacking.
			 String outFile;
			 if (doRepack)
				 outFile = file;
			 else {
				 outFile = file + ".pack";
				 if (doGZIP)
					 outFile += ".gz";
			 }

			 pack(new File(dir,file), new File(dir, outFile));
		 }
		 
	}

	/**
	 * Checks the target suffix case-insensitively against the mode; every name execute builds
	 * passes.
	 */
	private void validate(File outputFile) throws BuildException {
		if (doGZIP) {
			if (!outputFile.toString().toLowerCase().endsWith(".gz")) {
				throw new BuildException(ERRMSG_ZF + " with .gz extension",
						getLocation());
			}
		} else if (doRepack) {
			if (!outputFile.toString().toLowerCase()
					.endsWith(EXT_JAR)) {
				throw new BuildException(ERRMSG_ZF + " with .jar extension",
						getLocation());
			}
		} else if (!outputFile.toString().toLowerCase().endsWith(".pack")
				&& !outputFile.toString().toLowerCase().endsWith(".pac")) {
			throw new BuildException(ERRMSG_ZF
					+ "with .pack or .pac extension", getLocation());
		}
	}
	
	public void setDir(File _dir)
	{
		dir = _dir;
	}
	
	public void setRemoveSource(boolean _removeSource)
	{
		removeSource = _removeSource;
	}
	
	public void setRepack(boolean value) {
		doRepack = value;
	}

	public void setGZIPOutput(boolean value) {
		doGZIP = value;
	}

	public void setStripDebug(String value) {
		propMap.put(COM_PREFIX + "strip.debug", value);
	}
	
	public void setModificationTime(String value) {
		propMap.put(Pack200.Packer.MODIFICATION_TIME, value);
	}
	
	public void setDeflateHint(String value) {
		propMap.put(Pack200.Packer.DEFLATE_HINT, value);
	}
	
	public void setKeepFileOrder(String value) {
		propMap.put(Pack200.Packer.KEEP_FILE_ORDER, value);		
	}
	
	public void setSegmentLimit(String value)
	{
		propMap.put(Pack200.Packer.SEGMENT_LIMIT, value);
	}
	
	public void setEffort(String value)
	{
		propMap.put(Pack200.Packer.EFFORT, value);		
	}
	
	public void setUnknownAttribute(String value)
	{
		propMap.put(Pack200.Packer.UNKNOWN_ATTRIBUTE, value);				
	}
	
	public void setVerbose(String value)
	{
		propMap.put(COM_PREFIX + "verbose", value);						
	}

	private void pack(File source, File targetFile) {

		validate(targetFile);

		try {
			if (doRepack) {
				log("Repack Pack200 " + source);

				// The pack stream goes to target.tmp, which is deleted in finally whether or not
				// unpacking succeeds.
				File packFile = new File(targetFile.toString() + ".tmp");
				try {
					// compress has read the whole source into memory before uncompress opens the
					// same file for writing.
					compress(source, packFile);
					uncompress(packFile, targetFile);
				} finally {
					packFile.delete();
				}

			} else {
				log("Pack200 " + source);
				compress(source, targetFile);

			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// The IOException is printed and replaced, so its message is not in the
			// BuildException.
			throw new BuildException("Error in pack200");
		}

		if (removeSource) {
			source.delete();
		}
	}

	private void uncompress(File packFile, File targetFile)
			throws FileNotFoundException, IOException {
		InputStream previouslyPacked = new BufferedInputStream(
				new FileInputStream(packFile));
		JarOutputStream repackOutput = new JarOutputStream(
				new BufferedOutputStream(new FileOutputStream(targetFile)));

		Pack200.Unpacker unpkr = Pack200.newUnpacker();
		// Uses the same property map as the packer.
		unpkr.properties().putAll(propMap);

		unpkr.unpack(previouslyPacked, repackOutput);
		previouslyPacked.close();
		repackOutput.close();
	}

	private void compress(File source, File target) throws IOException,
			FileNotFoundException {
		// skip when the target is newer than the source
		if (target.exists() && (target.lastModified() > source.lastModified())) {
			return;
		}
		Pack200.Packer pkr = Pack200.newPacker();
		pkr.properties().putAll(propMap);

		JarFile JF = new JarFile(source);
		// The packer gzips its output itself: that is the .gz file; without gzip output the
		// pack stream is taken back out of that gzip.
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		pkr.pack(JF, packed);
		InputStream is = new ByteArrayInputStream(packed.toByteArray());
		if (!doGZIP)
			is = new GZIPInputStream(is);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
		is.transferTo(os);
		os.close();
	}
}
