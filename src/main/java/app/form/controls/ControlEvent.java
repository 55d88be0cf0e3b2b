/*
 * Named control event with a fired flag that starts out false.
 */
package app.form.controls;

public class ControlEvent
{
	public String name;
	public boolean fired;

	public ControlEvent(String name)
	{
		this.name = name; fired = false;
	}
}
