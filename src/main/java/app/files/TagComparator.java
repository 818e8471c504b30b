package app.files;

import java.io.File;
import java.util.Comparator;

/**
 * Compares two tags. Just like file names, tags can be sorted ascending or descending, 
 * case-sensitive or not... this class 
 * can be set to behave in either way by using its public fields. 
 * 
 * The default state is ascending order and case-insensitive.
 */
public final class TagComparator implements Comparator<File> {
	/**
	 * Public so a caller can flip the order between sorts; changing either flag while a sort is
	 * running gives an inconsistent order.
	 */
	public boolean ascending;
	public boolean caseInsensitive;
	
	public TagComparator() {
		ascending = true;
		caseInsensitive = true;
	}
	
	@Override
	public int compare(File file1, File file2) {

		// Both files must be TaggedFile instances with tags already set; any other File subclass
		// makes this cast throw ClassCastException.
		TaggedFile tagged1 = (TaggedFile) file1;
		TaggedFile tagged2 = (TaggedFile) file2;

		if(ascending) {
			if(caseInsensitive) {
				return tagged1.getTag().compareToIgnoreCase(tagged2.getTag());
			}
			else {
				return tagged1.getTag().compareTo(tagged2.getTag());
			}
		}
		else {
			if(caseInsensitive) {
				return tagged2.getTag().compareToIgnoreCase(tagged1.getTag());
			}
			else {
				return tagged2.getTag().compareTo(tagged1.getTag());
			}
		}
	}
}
