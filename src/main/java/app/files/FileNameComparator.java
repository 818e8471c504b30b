package app.files;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two file names. File names are sorted ascending or descending, and the 
 * sort is case-insensitive by default.<br/><br/>
 * 
 * When sorting case-insensitively, the priority of letters are like this: 
 * <i>a|A will come before b|B will come before c|C</i> and so on.<br/><br/>
 * Order and case sensitivity can be set through the public fields 
 * of objects of this class.
 */
public final class FileNameComparator implements Comparator<File> {
	public boolean ascending;
	public boolean caseInsensitive;
	
	public FileNameComparator() {
		ascending = true;
		caseInsensitive = true;
	}
	
	@Override
	public int compare(File file1, File file2) {
		// Both flags are read on every call, so flipping them mid-sort breaks the comparator
		// contract that List.sort relies on.
		if(ascending) {
			if(caseInsensitive) {
				return file1.getName().compareToIgnoreCase(file2.getName());
			}
			else {
				return file1.getName().compareTo(file2.getName());
			}
		}
		else {
			if(caseInsensitive) {
				return file2.getName().compareToIgnoreCase(file1.getName());
			}
			else {
				return file2.getName().compareTo(file1.getName());
			}
		}
	}
}
