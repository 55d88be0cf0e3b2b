/*
 * Represents one map pin built from a wire node. applyAttributes registers its properties, walks
 * up the parent containers to find the enclosing GoogleMapView and registers itself there with
 * addAnnotation. getLocation, getIcon and getInfoWindow supply what is needed to draw the pin,
 * with getInfoWindow reading the title and snippet of the Marker stored by setMarker.
 * buildAccessoryView must run before getInfoWindow, because the info window takes the first image
 * of the accessory panel built from this node's children. The selected flag is shared by accept,
 * setSelected and getAttributeValue, and accept also shows or hides the marker's info window once
 * a marker is set.
 */
package com.obsavio.android.container.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obsavio.android.WireFragment;
import com.obsavio.android.container.Container;
import com.obsavio.android.container.IncludeContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.StyledPanel;
import com.obsavio.android.container.WireImage;
import com.obsavio.android.container.view.WireLayout;
import com.obsavio.android.core.AttributeManager;
import com.obsavio.android.core.NodeUtil;
import com.obsavio.android.core.RuntimeManager;
import com.obsavio.android.core.WireNode;
import com.obsavio.android.core.WireParseException;
import com.obsavio.android.properties.ActionProperty;
import com.obsavio.android.properties.BooleanProperty;
import com.obsavio.android.properties.ContainerProperty;
import com.obsavio.android.properties.IntegerProperty;
import com.obsavio.android.properties.ListValidatedProperty;
import com.obsavio.android.properties.Property;
import com.obsavio.android.properties.StringProperty;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.DeviceMatcher;
import com.obsavio.android.util.Logger2;
import app.cache.list.StorageLocation;
import app.scanner.FileStorage;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

public class MapAnnotation extends Container {

    /**
     * Panel built from this node's children by buildAccessoryView; getInfoWindow reads its first
     * child, so it must be set before any info window is built.
     */
    private StyledPanel accessoryView;
    /**
     * Found by applyAttributes among the parent containers; createAccessoryView also hands the
     * accessory panel to it.
     */
    private GoogleMapView mapView;
    /**
     * Stays null until setMarker; accept skips the info window calls while it is null.
     */
    private Marker marker;
    /**
     * Allowed values of the color property; getIcon turns each of them into a default marker hue.
     */
    private static final String[] COLORS = new String[]{"red", "green", "blue"};
    /**
     * Allowed values of the accessoryview property; getInfoWindow places the image before the text
     * only for "left".
     */
    private static final String[] ACCESSORY_POSITIONS = new String[]{"left", "right", "none"};
    /**
     * Written by accept and setSelected, and reported as "yes" or "no" by getAttributeValue.
     */
    private boolean selected;

    public MapAnnotation(Context context) {
        super(context);
    }

    /**
     * Builds a centred panel sized by accessoryviewwidth and accessoryviewheight, each 0 when it
     * cannot be read. Each child wire node of this annotation is then built into the panel using
     * this node's attributes. A child that fails to parse is logged and skipped, so the panel can
     * hold fewer children than the node. If the first built child is a WireImage, the callback is
     * attached so that it runs when the image loads.
     */
    private StyledPanel createAccessoryView(Runnable imageLoadedCallback) {
        StyledPanel accessoryView = new StyledPanel(WireFragment.getCurrentActivity());
        accessoryView.setRootView(getRootView());
        accessoryView.setAttributeManager(new AttributeManager(getRootView(), accessoryView));
        accessoryView.getAttributeManager().setAttribute("align", "center");
        accessoryView.getAttributeManager().setAttribute("valign", "center");
        accessoryView.getAttributeManager().setAttribute("height", String.valueOf(getAccessoryViewHeight()));
        accessoryView.getAttributeManager().setAttribute("width", String.valueOf(getAccessoryViewWidth()));
        accessoryView.applyAttributes();
        RuntimeManager runtimeManager = ApplicationContext.getInstance().getWire();
        // Lets the children be built into the panel before the panel itself has a parent.
        accessoryView.setCanBuildBeforeParents(true);

        for (WireNode node : getWireNode().getChildren()) {
            try {
                NodeUtil.buildContainer(runtimeManager, getRootView(), accessoryView, node, getWireNode().getAttributes());
            } catch (WireParseException e) {
                Logger2.debug("MapAnnotation", e, "Error building the accessory view: %s.", e.getMessage());
            }
        }
        Container[] children = accessoryView.getChildrenArray();
        if (children != null && children.length > 0 && children[0] instanceof WireImage) {
            ((WireImage)children[0]).setImageLoaded(imageLoadedCallback);
        }

        runtimeManager.scheduleActions(accessoryView);
        // An Android view can have only one parent, so the panel is detached from any group it was
        // added to before being given to the map view.
        if (accessoryView.getParent() != null) {
            ((ViewGroup) accessoryView.getParent()).removeView(accessoryView);
            mapView.addAccessoryView(accessoryView);
        }

        return accessoryView;
    }

    /**
     * Any exception from the property manager is logged as a warning and gives a height of 0,
     * which the panel then uses as its size.
     */
    private int getAccessoryViewHeight() {
        int height;
        try {
            height = this.propertyManager.getInt("accessoryviewheight");
        } catch (Exception localException) {
            Logger2.warn("MapAnnotation",
                    "Error retreving accessoryviewheight");
            height = 0;
        }
        return height;
    }

    /**
     * Same fallback as the height: any exception gives a width of 0.
     */
    private int getAccessoryViewWidth() {
        int width;
        try {
            width = this.propertyManager.getInt("accessoryviewwidth");
        } catch (Exception localException) {
            Logger2.warn("MapAnnotation",
                    "Error retreving accessoryviewwidth");
            width = 0;
        }
        return width;
    }

    /**
     * Acts only when the first child is a WireImage. It reads that child's onclickup action and
     * clickuptarget name, resolves the target with findContainer, or uses this annotation when no
     * target is named. Any exception from the action manager is logged and swallowed.
     */
    public void runClickUpAction() {
        Container child = null;
        Container[] children = this.getChildrenArray();
        if (children != null && children.length > 0 && children[0] instanceof WireImage) {
            child = children[0];
            String action = child.getAttributeManager().getString("onclickup", this);
            String target = child.getAttributeManager()
                    .getString("clickuptarget", this);
            Container actionTarget = target == null ? this
                    : this.findContainer(target);
            try {
                rootView.getActionManager().runAction(action, actionTarget, null);
            } catch (Exception e) {
                Logger2.debug("MapAnnotation", e,
                        "Error running swipe action: %s.", e.getMessage());
            }
        }
    }

    /**
     * Handles only the "selected" name. "yes" in any letter case selects the pin and any other
     * value deselects it. The marker's info window follows the flag only once a marker exists.
     */
    @Override
    public void accept(String name, String value) {
        if ("selected".equals(name)) {
            if (value.equalsIgnoreCase("yes")) {
                selected = true;
                if (marker != null)
                    marker.showInfoWindow();
            } else {
                selected = false;
                if (marker != null)
                    marker.hideInfoWindow();
            }
        }
    }

    /**
     * getInfoWindow reads the panel stored here, so this must run before it.
     */
    public void buildAccessoryView(Runnable imageLoadedCallback) {
        accessoryView = createAccessoryView(imageLoadedCallback);
    }

    /**
     * Attributes known to the base class win. Only when the base returns null is "selected"
     * answered from the flag. Any other name logs an error and returns an empty string.
     */
    @Override
    public String getAttributeValue(String name) {
    	String value = super.getAttributeValue(name);
    	if (value != null) return value;
        if ("selected".equals(name)) return selected ? "yes" : "no";
    	
        final String LOG_TAG = "MapAnnotation";
        Logger2.error(LOG_TAG, "Invalid property name '" + name + "' requested from " + LOG_TAG + ".");
        return "";
    }
    
    /**
     * Registers the annotation's properties, then climbs the parent containers until it reaches a
     * RootView or IncludeContainer. The loop overwrites mapView at each GoogleMapView it passes,
     * so the one furthest from this annotation below that boundary is the one kept and given this
     * annotation.
     */
    @Override
    public void applyAttributes() {
        super.applyAttributes();
        propertyManager.addProperty(
                new GoogleMapView.LocationProperty("location", Property.Access.ReadOnly));
        propertyManager.addProperty(new StringProperty("title", Property.Access.ReadOnly, ""));
        propertyManager.addProperty(new StringProperty("subtitle",
                Property.Access.ReadOnly, ""));
        propertyManager.addProperty(new ListValidatedProperty("color",
                Property.Access.ReadOnly, "red", COLORS));
        propertyManager.addProperty(new ListValidatedProperty("accessoryview",
                Property.Access.ReadOnly, "none", ACCESSORY_POSITIONS));
        propertyManager.addProperty(new IntegerProperty("accessoryviewwidth", Property.Access.ReadOnly));
        propertyManager.addProperty(new IntegerProperty("accessoryviewheight", Property.Access.ReadOnly));
        propertyManager.addProperty(new StringProperty("image", Property.Access.ReadOnly));
        propertyManager.addProperty(new BooleanProperty("animatedrop", Property.Access.ReadOnly));
        propertyManager.addProperty(new ActionProperty("onselect", Property.Access.ReadOnly, this));
        propertyManager.addProperty(new ContainerProperty("selecttarget", Property.Access.ReadOnly, this));

        propertyManager.addProperty(new StringProperty("location", Property.Access.ReadWrite,
                getAttribute("location")));

        Container parent = this.getParentContainer();
        while (parent != null
                && !(parent instanceof RootView || parent instanceof IncludeContainer)) {
            if (parent instanceof GoogleMapView) {
                mapView = (GoogleMapView) parent;
            }
            parent = parent.getParentContainer();
        }
        mapView.addAnnotation(this);
    }

    @Override
    public void applyAttributes(Map<String, String> properties) {
    }

    /**
     * With a non-empty image property, the file is loaded from the repository storage path,
     * decoded and scaled, and any failure to open, read or decode it falls back to the default
     * marker. Without an image, the color property picks a default marker hue in degrees: red 0,
     * green 120, blue 240. Any other color gives null.
     */
    public BitmapDescriptor getIcon() {
        String image = propertyManager.getString("image");

        if (image != null && !image.isEmpty()) {
            try {
                String filePath = FileStorage.getFullPath(AppMain.appRepository, image, StorageLocation.REPOSITORY);
                FileInputStream in = new FileInputStream(filePath);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                // decodeStream returns null for data it cannot decode; turning that into an
                // IOException sends it to the default marker fallback below.
                if (bitmap == null) {
                    throw new IOException("Image could not be decoded");
                }
                // Factor is scaleValue(100) / 100. For example, if scaleValue(100) gave 150, a 40
                // by 60 bitmap would become 60 by 90; fractional sizes are truncated by the int
                // casts.
                double scale = DeviceMatcher.scaleValue(100) / 100.0F;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), false);
                return BitmapDescriptorFactory.fromBitmap(bitmap);
            } catch (IOException e) {
                Logger2.error("MapAnnotation", "Couldn't open custom Google Maps pin image `%s`.", image);
                return BitmapDescriptorFactory.defaultMarker();
            }
        }
        String color = propertyManager.getString("color");
        if ("green".equals(color)) {
            return BitmapDescriptorFactory.defaultMarker(120.0F);
        } else if ("red".equals(color)) {
            return BitmapDescriptorFactory.defaultMarker(0.0F);
        } else if ("blue".equals(color)) {
            return BitmapDescriptorFactory.defaultMarker(240.0F);
        }

        return null;
    }

    /**
     * Builds a horizontal row holding a vertical stack with the marker's title and snippet. When
     * the accessory panel has children, its first child is cast to WireImage and its ImageView is
     * moved into the row. Index 0 puts the image before the text when accessoryview is "left", and
     * index 1 puts it after the text otherwise. Both marker and accessoryView must already be set.
     */
    public View getInfoWindow() {
        LinearLayout infoLayout = new LinearLayout(WireFragment.getCurrentActivity());
        infoLayout.setLayoutParams(
                new WireLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        infoLayout.setOrientation(LinearLayout.HORIZONTAL);
        infoLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textLayout = new LinearLayout(WireFragment.getCurrentActivity());
        textLayout.setOrientation(LinearLayout.VERTICAL);
        textLayout.setPadding(5, 0, 0, 5);

        TextView titleView = new TextView(WireFragment.getCurrentActivity());
        titleView.setText(marker.getTitle());
        TextView snippetView = new TextView(WireFragment.getCurrentActivity());
        snippetView.setText(marker.getSnippet());
        textLayout.addView(titleView);
        textLayout.addView(snippetView);
        infoLayout.addView(textLayout);

        if (accessoryView.getChildrenArray().length > 0) {
            WireImage wireImage = (WireImage) accessoryView.getChildrenArray()[0];
            ImageView imageView = wireImage.getImageView();
            ((ViewGroup) imageView.getParent()).removeView(imageView);
            if ("left".equalsIgnoreCase(getAttributeValue("accessoryview"))) {
                infoLayout.addView(imageView, 0);
            } else {
                infoLayout.addView(imageView, 1);
            }
        }

        return infoLayout;
    }

    /**
     * Expects "lat lng" with a single space, e.g. "51.5 -0.12" gives LatLng(51.5, -0.12). Any
     * other part count returns null, such as a double space giving three parts. A part that is not
     * a number makes parseDouble throw.
     */
    public LatLng getLocation() {
        String locationString = propertyManager.getString("location");

        if (locationString != null) {
            // split the string in to parts based on its delimiter
            String[] parts = locationString.split(" ");
            if (parts.length == 2) {
                return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
            }

        }
        return null;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

	/**
	 * Only stores the flag; unlike accept, it leaves the marker's info window as it is.
	 */
	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;		
	}

}
