package app.files;

import java.io.File;

/**
 * An extended <code>File</code> that holds label and tag information.
 */
public class TaggedFile extends File {
	/**
	 * Tag and label start as null until their setters are called; the tag comparator needs a tag
	 * on every file it sorts.
	 */
	private String tag;
	private String label;

	public TaggedFile(String path) {
		super(path);
	}
	
	public String getTag() {
		return tag;
	}
	
	public String getLabel() {
		return label;
	}
	
	/**
	 * Sets tag text. Tag can be any text a client would want to file with even though <br/>
	 * <code>null</code> is not allowed.
	 * 
	 * @param tag not-null
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
}
