/*
 * Presents an image button whose text styling comes from TextPresenter, with an AxisComponent as
 * its property store. An ItemEntry, registered on the screen under the control's name, carries the
 * placement code, the image source label and the resolved icon. loadImage resolves the icon from
 * the label, and applyImage pushes icon and placement to the DSIImageButton. Construction sets the
 * tag, click listener, empty text, image, formulas, borders and alignment in that order. The
 * setters keep properties, imageState and the button in step for image source, placement,
 * background, justification and vertical alignment.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

import app.device.ItemEntry;
import app.engine.AppDefinition;
import app.flow.step.AlignmentOptions;
import app.flow.step.FitModes;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.flow.step.VerticalPosition;
import app.formula.Value;
import app.form.controls.ButtonView;
import app.scanner.FeatureFlags;
import app.image.source.ImageResolver;
import app.image.source.ResourceBitmapSource;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.ColorParser;
import com.brinetia.mobileclient.ui.component.AxisComponent;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIImageButton;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import java.util.Stack;

/**
 * Button control presenter
 */
public class ImagePresenter extends TextPresenter<AxisComponent> {

	private ButtonView model = null;
	private DSIImageButton imageButton = null;
	/**
	 * Shared with the screen through tagsByName. Its code indexes FitModes.fitModes, its label
	 * holds the raw source, and its icon holds the resolved image.
	 */
	private ItemEntry imageState;

	
	public ImagePresenter(ButtonView model, DSIImageButton imgButton, final ControlContext context, Stack<NamedSelector> selectors, int formIndex) {
		super(context, imgButton, model, formIndex);
		// save model and create properties
		this.model = model;
		this.imageButton = imgButton;
		imageButton.setTag(this.properties);
		this.properties.borders = model.isBordered();
		
		// The button gets the context's click listener only when a Press action resolves for this
		// model.
		if (this.properties.resolve("Press", model)) {
			imageButton.setOnClickListener(context.getClickListener());
		}
		// Starts the button with empty text built with all three style flags false.
		CharSequence text = TextStyleUtils.buildStyledText("", TextStyleUtils.packStyleFlags(false, false, false));
		imgButton.setText(text);
		imageState = new ItemEntry();
		// The model's placement becomes the initial code that applyImage uses to index
		// FitModes.fitModes.
		imageState.code = model.getPlacement();
		// register the image state with the screen
		context.getScreen().tagsByName.put(model.name, imageState);
		// Without an ImageSource value, no image is loaded at construction and imageSource is not
		// set here.
		Value result = model.takeValue("ImageSource", AppMain.appRepository);
		if (result != null) {
			imageState.label = result.text;
			loadImage(imgButton, imageState);
		}

		applyVisible(this.properties.isShown(context.getControlRegistry().usesBaseDimensions()));
		validate(true);
		// The second call wins, so isBordered() decides the initial border state.
		applyBorders(model.bordered);
		applyBorders(model.isBordered());
		// justification must be set before applyGravity, which reads it.
		setJustification(model.justification);
		this.properties.justification = model.justification;
		applyGravity(model.verticalAlignment);
	}

	/**
	 * The label is unquoted only for the request. The raw label is kept as the imageSource that
	 * getPropertyAsString returns for ImageSource. A source built from R.drawable.redx is passed
	 * along with the request.
	 */
	private void loadImage(DSIImageButton imgButton, ItemEntry imageState) {
		imageState.icon = this.host.getResourceProvider().resolveInto(AppDefinition.unquote(imageState.label), 
			new ResourceBitmapSource(R.drawable.redx, ((Activity) this.host).getResources()), imageState);
		this.properties.imageSource = imageState.label;
		applyImage(imgButton, imageState);
	}

	/**
	 * alignments[2] gives centre and alignments[1] gives right. Any other value, including one in
	 * a different case, gives left. The vertical position is matched ignoring case and defaults to
	 * top. The raw value is kept in verticalAlign for VerticalAlign reads.
	 */
	private void applyGravity(String place) {
		// For example, a justification equal to alignments[1] with a place matching positions[2]
		// gives CENTER_VERTICAL | RIGHT.
		int gravity = (properties.justification.equals(AlignmentOptions.alignments[2])) 
			? Gravity.CENTER_HORIZONTAL
			: ((properties.justification.equals(AlignmentOptions.alignments[1])) 
				? Gravity.RIGHT : Gravity.LEFT);
		if (place.equalsIgnoreCase(VerticalPosition.positions[1]))
			imageButton.setGravity(Gravity.BOTTOM | gravity);
		else if (place.equalsIgnoreCase(VerticalPosition.positions[2]))
			imageButton.setGravity(Gravity.CENTER_VERTICAL | gravity);
		else imageButton.setGravity(Gravity.TOP | gravity);
		this.properties.verticalAlign = place;

	}

	/**
	 * Every formula is evaluated, since &= does not short-circuit; onlyTemplateModified forces a
	 * true result.
	 */
	private boolean validate(boolean onlyTemplateModified) {
		boolean changed = true;
		changed &= applyStringFormulasFor("Text");
		changed &= applyStringFormulasFor("BackgroundColor");
		changed &= applyStringFormulasFor("ForegroundColor");
		changed &= applyStringFormulasFor("FontFamily");
		changed &= applyNumericFormulasFor("FontSize");

		changed &= applyStringFormulasFor("BordersColor");
		changed &= applyNumericFormulasFor("Alpha");
		if (onlyTemplateModified) changed = true;
		return changed;
	}
	
	/**
	 * A null or empty colour, or one that ColorParser turns into 0, gives cval 0 and is stored as
	 * "#00000000"; any other input is stored as given. The state background is reapplied first.
	 * The drawable is then mutated, so the MULTIPLY filter with cval does not change other users
	 * of the same drawable, and it is set back as the background.
	 */
	@Override
	protected void applyBackgroundColor(String color) {
		DSIImageButton view = imageButton;
		view.applyStateBackground();
		int cval = 0x0;
		if (null != color && color.length() > 0) cval = ColorParser.parseColor(color, 0x0000000);
		if (cval == 0x0000000) {
			this.properties.backgroundColor = "#00000000";
		}
		else this.properties.backgroundColor = color;
		Drawable sd = view.getBackground().mutate();
		PorterDuffColorFilter cf = new PorterDuffColorFilter(cval, PorterDuff.Mode.MULTIPLY);
		sd.setColorFilter(cf);
		view.setBackgroundColor(cval);
		view.setBackgroundDrawable(sd);
		// Borders are applied again with the stored flag after the background drawable has been
		// replaced.
		applyBorders(this.properties.borders);
	}

	/**
	 * The colour string is stored as given, while the button gets ColorParser's value, with
	 * 0xFFFFFFFF as the second argument.
	 */
	@Override
	protected boolean applyBordersColor(String color) {
		// identify the border color
		this.imageButton.setBorderColor(ColorParser.parseColor(color, 0xFFFFFFFF));
		this.properties.bordersColor = color;
		return true;
	}
	
	@Override
	protected ItemBase getControlModel() {
		return model;
	}

	@Override
	public Double getPropertyAsNumber(String propertyName) {
		// Unknown names read as 0. LockAspectRatio comes straight from model.locked and has no
		// setter branch here.
		if (!isValidPropertyName(propertyName)) return 0d;
		
		else if (propertyName.equals("Borders")) return 
			Presenter.booleanToNumber(this.properties.borders);
		
		else if (propertyName.equals("LockAspectRatio")) return (model.locked) 
			? 1.0d : 0.0d;
			
		return super.getPropertyAsNumber(propertyName);
	}

	@Override
	public String getPropertyAsString(String propertyName) {
		// The name check runs only when FeatureFlags.featureEnabled is true; otherwise every name
		// reaches the branches below.
		if (FeatureFlags.featureEnabled)
		if (!isValidPropertyName(propertyName)) return null;
		
		if (propertyName.equals("ImageSource")) return this.properties.imageSource;
		else if (propertyName.equals("ImagePlacement")) return this.properties.imagePlacement;
		else if (propertyName.equals("Justification")) return this.properties.justification;
		else if (propertyName.equals("VerticalAlign")) return this.properties.verticalAlign;
		return super.getPropertyAsString(propertyName);
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double value) {
		// Any non-zero Borders value turns borders on; other valid names go to the superclass.
		if (!isValidNumericProperty(propertyName, value)) return false;
		else if (propertyName.equals("Borders")) return applyBorders(Presenter.isNonZero(value));
		
		return super.setPropertyAsNumber(propertyName, value);
	}

	@Override
	public boolean setPropertyAsString(String propertyName, String value) {
		if (!isValidPropertyName(propertyName)) return false;
		if (propertyName.equals("ImageSource")) {
			// store the source and reload the image
			imageState.label = value;
			loadImage(imageButton, imageState);
			return true;
		}
		else if (propertyName.equals("ImagePlacement")) {
			// indexOfMode maps the text to the code set on the button, and the text is kept as
			// given for ImagePlacement reads.
			imageState.code = FitModes.indexOfMode(value, true);
			imageButton.setPlacement(imageState.code);
			properties.imagePlacement = value;
			return true;
		}
		else if (propertyName.equals("BackgroundColor")) {
			applyBackgroundColor(value);
			return true;
		}
		else if (propertyName.equals("Justification")) {
			// A justification is stored, lowercased, only when setJustification accepts it, and
			// gravity is then recomputed with the current vertical alignment. A rejected value
			// returns false and changes nothing here.
			if (setJustification(value)) {
				this.properties.justification = value.toLowerCase();
				applyGravity(this.properties.verticalAlign);
				return true;
			}
			return false;
		}
		else if (propertyName.equals("VerticalAlign")) {
			applyGravity(value);
			return true;
		}
		return super.setPropertyAsString(propertyName, value);
	}

	/**
	 * Gives TextPresenter AxisComponent as the type held in this.properties.
	 */
	@Override
	protected AxisComponent createProperties(ItemBase model, int formIndex, ImageResolver<Typeface> provider, float defaultFontSize) {
		return new AxisComponent(model, formIndex, provider, defaultFontSize);
	}

	/**
	 * Stores the flag that getPropertyAsNumber and applyBackgroundColor read, then switches the
	 * button between its bordered and unbordered backgrounds.
	 */
	@Override
	protected final boolean applyBorders(boolean value) {
		this.properties.borders = value;
		if (value) imageButton.applyBorderBackground();
		else imageButton.applyNoBorderBackground();
		return true;
	}

	private void applyImage(DSIImageButton imageButton, ItemEntry imageState) {
		// Any exception, including a code outside fitModes, is printed and dropped. The imagePlacement
		// then keeps its old value.
		try {
			imageButton.setImage(imageState.icon);
			imageButton.setPlacement(imageState.code);
			properties.imagePlacement = FitModes.fitModes[imageState.code];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Sets the thickness on the button and keeps it as strokeWidth; always reports success.
	 */
	@Override
	protected boolean applyBordersThickness(int value) {
		imageButton.setBorderThickness(value);
		this.properties.strokeWidth = value;
		return true;
	}


}
