package app.login;

/**
 * Two callbacks: onDone with no data, and onMessage with a text.
 */
public interface AuthListener
{
	public void onDone();
	public void onMessage(String message);
}
