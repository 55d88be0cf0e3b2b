package app.login;

/**
 * Two callbacks: requestAbort with no data, and addErrorLine with a text.
 */
public interface AuthListener
{
	public void requestAbort();
	public void addErrorLine(String message);
}
