/*
 * Holds a wire's name, target and a retry limit parsed from text by WireItem.parseOrientation, and
 * builds a device-qualified name.
 */
package app.flow.step;

import com.brinetia.mobileclient.appmain.AppMain;

public class WireHandle
{
    private final String name;
    private int retryLimit = 4;
    private String target;

    public WireHandle(String name, String retryLimit, String target)
    {
        this.name = name;
        this.retryLimit = WireItem.parseOrientation(retryLimit);
        this.target = target;
    }
    
    public String getName()
    {
        return name;
    }

    public String getTarget()
    {
        return target;
    }

    public int getRetryLimit()
    {
        return retryLimit;
    }

    public String getQualifiedName()
    {
    	StringBuilder alias = new StringBuilder(this.name);
    	final String dName = AppMain.appRepository.deviceId;
    	alias.append('+');
    	// deviceId must contain ".device": e.g. name w with device id abc.device gives
    	// "w+abc.wire"; without it, indexOf returns -1 and substring throws.
    	alias.append(dName.substring(0,dName.indexOf(".device")));
    	alias.append(".wire");
		return alias.toString();
    }
}
