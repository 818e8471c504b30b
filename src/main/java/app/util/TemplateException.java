/*
 * Checked exception that carries only a message string.
 */
package app.util;

public class TemplateException extends Exception
{
	public TemplateException(String msg)
	{
		super(msg);
	}
}
