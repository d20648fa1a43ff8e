/*
 * Holds the sparse-data naming constants and lists the files that end in the header extension,
 * ignoring case, returning an empty array when listing fails.
 */
package sparseData;

import java.io.File;

public interface IfSparseDataFileBase {

	final public static String sparseDataDirectory = "data001";
	final public static String sparseDataHeaderFileName = "data001";
	final public static String sparseDataHeaderFileExtension = ".hdr";

	public static File[] scanHeaderFiles(File directory) {
		File[] retVal = directory.listFiles((d, name) -> name.toLowerCase().endsWith(sparseDataHeaderFileExtension));
		if (retVal == null) retVal = new File[0];
		return retVal;
	}

}
