/*
 * Adds background colour, lock and zoom properties to a Container. When background is accepted, it
 * builds a bordered drawable from the cornerradius, borderwidth and bordercolor attributes.
 * applyAttributes(Map) passes the map down to each direct child when the subtree has at most ten
 * containers, and otherwise hands the panel to the wire's loadContainer. Unloading also unloads
 * the panel's containers through the wire.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Color;

import com.obsavio.android.properties.ColorProperty;
import com.obsavio.android.properties.FloatProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.BorderedDrawable;
import com.obsavio.android.util.DeviceMatcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class StyledPanel extends Container {

	public StyledPanel(Context context) {
		super(context);
	}
	
	@Override
	public void applyState() {
		super.applyState();
	}

	@Override
	public void unload() {
		super.unload();
		
		// After super has left the data source, this panel's containers are unloaded.
		ApplicationContext.getInstance().getWire().unloadContainers(this);
	}
	
	@Override
	public void applyAttributes() {
		super.applyAttributes();
		
		propertyManager.addProperty(new ColorProperty("background", Property.Access.ReadWrite, 0));
		propertyManager.addProperty(new StringProperty("lock", Property.Access.ReadWrite));
		
		// Both zoom properties are bounded by getMinZoom and getMaxZoom; they are seeded below
		// with the current scale factor and zoom scale.
		propertyManager.addProperty(new FloatProperty("zoomscale", Property.Access.ReadWrite, getMinZoom(), getMaxZoom()));

		propertyManager.addProperty(new FloatProperty("zoom", Property.Access.ReadWrite, getMinZoom(), getMaxZoom()));
		
		//The default value for scale factor
		propertyManager.setValue("zoom", getScaleFactor());
		propertyManager.setValue("zoomscale", getZoomScale());
	}
	
	@Override
	public void accept(String name, String value) {
		super.accept(name, value);

		
		
		// The name is matched case-insensitively, and the colour is read from the property manager
		// after super.accept has run.
		if("background".equalsIgnoreCase(name)){
			int background = propertyManager.getInt("background");
			setBackgroundColor(background);
			// The drawable is rebuilt only when a shape drawable already exists and a corner
			// radius or border width is given.
			if(getShapeDrawable() != null){
				String cornerRadius = getAttributeManager().getString("cornerradius", this);
				String borderwidth = getAttributeManager().getString("borderwidth", this);
					
					String borderColor = getAttributeManager().getString("bordercolor", this);
				
					if(cornerRadius != null || borderwidth != null){
						
						// Color.alpha(0) is 0, so the border colour is 0 (fully transparent) when
						// no bordercolor attribute is given.
						int borderColorValue = Color.alpha(0);
						if(borderColor != null){
							borderColorValue = parseColor(borderColor, 0);
						}
						
						// Each size is parsed as a float, truncated to an int, then scaled; e.g.
						// "4.7" becomes 4 before DeviceMatcher.scaleSize. A null or empty value
						// gives 0.
						int radius = cornerRadius != null && !cornerRadius.isEmpty() ? DeviceMatcher.scaleSize(Float.valueOf(cornerRadius).intValue()) : 0;
						int borderWidthValue = borderwidth != null && !borderwidth.isEmpty() ? DeviceMatcher.scaleSize(Float.valueOf(borderwidth).intValue()) : 0;
						
						setShapeDrawable(new BorderedDrawable(radius, background, borderColorValue, borderWidthValue));
						setBackgroundDrawable(getShapeDrawable());
					}
				
				
			}
			
			
		}
	}
	
	@Override
	public String getAttributeValue(String name) {
		String result = super.getAttributeValue(name);
		
		// A null result from super becomes an empty string.
		if (result != null){
			return result;
		} else {
			return"";
		}
	}

	@Override
	public void applyLayout() {
		super.applyLayout();
		setLayoutBuilt(true);
	}
	
	@Override
	public void setCanBuildBeforeParents(boolean value) {
		this.canBuildBeforeParents = value;
	}
	
	@Override
	public void applyAttributes(Map<String, String> pattrs) throws IOException {

		// Ten or fewer containers are updated in place, and a null map is replaced by an empty one
		// for the children. Larger subtrees are reloaded through the wire instead.
		if (getRecursiveChildCount() <= 10) {


			Map<String, String> attrs = pattrs == null ? new HashMap<String, String> () : pattrs;
			for (Container c : children) {
				c.applyAttributes(attrs);
			}
		}else{
			ApplicationContext.getInstance().getWire().loadContainer(this);
		}
	}
}
