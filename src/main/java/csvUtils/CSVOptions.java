/*
 * Holds CSV export settings and derives from them the delimiter text, the line terminator and the
 * per-file names. forceOneFile overrides the stored file count, and the fields marked XmlTransient
 * are left out of XML binding.
 */
package csvUtils;

import jakarta.xml.bind.annotation.XmlTransient;

import java.io.File;

public class CSVOptions {
	public CSVDelimiters delimiter = CSVDelimiters.COMMA;
	public String otherDelimiter;
	public File csvFile;
	
	public boolean forceOneFile = false;
	public int maxFileLines = 100000;
	public CSVLineTerminators lineTerminator = CSVLineTerminators.CrLf;

	@XmlTransient
	public boolean canceled = false;
	
	@XmlTransient
	public long dataSetLines;
	
	@XmlTransient
	private int numberOfFiles = 1;
	
	@XmlTransient
	public int linesPerFile = maxFileLines;
	
	private String fileIndexFormat = null;

	public String getDelimiter () {
		if (delimiter.equals(CSVDelimiters.OTHER))
			return otherDelimiter;
		
		return delimiter.getString();
	}

	public String getLineTerminator () {
		return lineTerminator.getString();
	}
	
	public void createFileIndexFormat () {
		if (getNumberOfFiles() > 1) {
			// Index width is the digit count of the file count. For example, 12 files gives
			// log10(12) = 1.07, so 2 digits and the format %02d; a single file gets no index.
			int fieldDigits = (int)(Math.log10(getNumberOfFiles())) + 1;
			fileIndexFormat = "%0" + fieldDigits + "d";
		}else {
			fileIndexFormat = "";
		}
	}
	
	/**
	 * createFileIndexFormat must run first, because fileIndexFormat starts as null.
	 */
	public String createFileName(String fNameBase, int idx) { 
		if (fileIndexFormat.isEmpty())
			return fNameBase;
		
		return fNameBase + String.format(fileIndexFormat, idx);
	}
	
	@XmlTransient
	public int getNumberOfFiles() {
		if (forceOneFile)
			return 1;
		
		return numberOfFiles;
	}

	public void setNumberOfFiles(int numberOfFiles) {
		this.numberOfFiles = numberOfFiles;
	}
}
