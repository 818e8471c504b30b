package app.files;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two files' last modified time and respects ascending and 
 * descending order.
 */
public final class ModifiedTimeComparator implements Comparator<File> {
	public boolean ascending;
	
	public ModifiedTimeComparator() {
		this.ascending = true;
	}

	@Override
	public int compare(File file1, File file2) {
		
		// default is ascending mode:
		
		boolean ascending = this.ascending;
		
		long lastModified1 = file1.lastModified();
		long lastModified2 = file2.lastModified();
		
		// Equal times are settled here, so the branches below only ever see strictly different
		// values.
		if(lastModified1 == lastModified2) {
			return 0;
		}
		
		// Comparing with > rather than returning a subtraction avoids squeezing a long difference
		// into an int, which could flip the sign.
		if(ascending) {
			if(lastModified1 > lastModified2) {
				return 1;
			}
			else {
				return -1;
			}
		}
		else {
			if(lastModified1 > lastModified2) {
				return -1;
			}
			else {
				return 1;
			}
		}
	}
}
