/*
 * Shows an image control on a DSIImage and keeps its source and placement names in a
 * RangeComponent tag. The bitmap, the requested source (label), the loaded file (value) and the
 * placement index (code) are kept in an ItemEntry registered in tagsByName under the control's
 * name. Setting ImageSource stores the request in label, and loadImage compares it with value to
 * decide whether a new bitmap must be fetched; setting ImagePlacement converts the name to an
 * index. Both paths end in updateImage, which pushes the bitmap and the placement index to the
 * view, rotating the bitmap by its EXIF orientation when a file is known. An empty source shows a
 * red X resource.
 */
package com.brinetia.mobileclient.ui.presenter;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.view.View;

import app.device.ItemEntry;
import app.engine.AppDefinition;
import app.flow.step.FitModes;
import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.form.controls.ImageControl;
import app.image.source.ResourceBitmapSource;
import app.scanner.FileStorage;
import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.honeywell.R;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIImage;
import com.brinetia.mobileclient.ui.component.RangeComponent;

import java.io.IOException;
import java.util.Stack;

/**
 * Draws an Image on a View.
 */
public class ImageControlPresenter extends Presenter {
    private ImageControl imageModel = null;
    private DSIImage imageView = null;
    private RangeComponent state;
    private ItemEntry imageData;

    /**
     * Create a new image presenter for the given displayer.
     *
     * @param imageModel control to display
     * @param imageView displayer control to draw on.
     * @param context app context
     * @param stack selector stack
     * @param formIndex passed on to the control's properties
     */
    public ImageControlPresenter(ImageControl imageModel, DSIImage imageView, ControlContext context, Stack<NamedSelector> stack, int formIndex) {
        super(context);
        this.imageModel = imageModel;
        this.imageView = imageView;
        this.state = new RangeComponent(imageModel, formIndex);
        this.imageView.setTag(state);

        imageData = new ItemEntry();
        // The placement index is stored in imageData.code, and its mode name in state.imagePlacement.
        state.imagePlacement = FitModes.fitModes[imageData.code = imageModel.placement];
        context.getScreen().tagsByName.put(imageModel.name, imageData);

        // The click listener is attached only when a Click action resolves, while the view is made
        // focusable either way.
        if (state.resolveWithStack("Click", imageModel, stack))
            imageView.setOnClickListener(context.getAltClickListener());
        imageView.setFocusable(true);

        applyVisible(state.isShown(context.getControlRegistry().usesBaseDimensions()));
        applyEnabled(state.isEnabledFor(context.getControlRegistry().usesBaseDimensions()));

        // Evaluates the source, placement and alpha formulas once at creation; with forRefresh
        // true the result is always true.
        validateProperties(true);
    }

    /**
     * Only the 90, 180 and 270 orientations rotate; any other tag value, including an absent tag
     * (read as 1), is drawn unrotated. On an IOException the image is drawn unrotated.
     */
    private void applyExifRotation(Bitmap srcImage, DSIImage target, String srcFile) {
        try {
            // srcFile is resolved relative to the repository base directory, and EXIF is read from
            // that path, not from the bitmap.
            String imagePath = FileStorage.joinPath(FileStorage.getBaseDir(AppMain.appRepository), srcFile);

            ExifInterface exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            Matrix matrix = new Matrix();
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    break;
            }

            // The bitmap always passes through createBitmap, with an identity matrix when no
            // rotation applies, and filtering is requested.
            Bitmap rotatedBitmap = Bitmap.createBitmap(srcImage, 0, 0, srcImage.getWidth(), srcImage.getHeight(), matrix, true);
            target.setImageBitmap(rotatedBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            target.setImageBitmap(srcImage);
        }
    }

    private boolean validateProperties(boolean forRefresh) {
        // The &= operator runs all three formulas even after one of them fails.
        boolean dirty = true;
        dirty &= applyStringFormulasFor("ImageSource");
        dirty &= applyStringFormulasFor("ImagePlacement");
        dirty &= applyNumericFormulasFor("Alpha");

        return forRefresh ? true : dirty;
    }

    /**
     * Apply the side effects of image loading.
     */
    private void updateImage() {
        // An empty value means there is no file to read EXIF from, as with the red X, so the
        // bitmap is set directly.
        if (!imageData.value.isEmpty()) {
            applyExifRotation(imageData.icon, imageView, imageData.value);
        } else {
            imageView.setImageBitmap(imageData.icon);
        }
        imageView.setPlacement(imageData.code);
    }

    private void loadImage() {
        // With no source the red X drawable is shown, and value is cleared so that updateImage
        // skips EXIF; if decoding throws, the view gets a null bitmap.
        if (StringUtils.isEmpty(imageData.label)) {
            try {
                imageData.icon = BitmapFactory.decodeResource(getResources(), R.drawable.redx);
                imageData.value = "";
            } catch (Exception ex) {
                imageData.icon = null;
            }
        } else if (!imageData.label.equals(imageData.value)) {  // Only need to load a different image
            if ((null != imageData.icon) && (!imageData.value.contains(String.valueOf(Services.serverUrl.baseUrl)))) {  // Leave log files alone
                // The old bitmap is recycled only when the resource provider holds no key for it,
                // so a bitmap the provider knows is dropped but not recycled; System.gc then asks
                // for the memory back.
                if (host.getResourceProvider().keyOf(imageData.icon) == null) {
                    imageData.icon.recycle(); // Free up the decoded one
                }
                imageData.icon = null;
                System.gc();
            }

            // resolveInto also receives imageData, and the red X resource serves as the fallback
            // source.
            imageData.icon = host.getResourceProvider().resolveInto(AppDefinition.unquote(imageData.label),
                    new ResourceBitmapSource(R.drawable.redx, getResources()), imageData); // Use the red X as a fallback.
        }
        // updateImage runs on every path, including when the source is unchanged.
        updateImage();
    }

    @Override protected ItemBase getControlModel() {
        return imageModel;
    }

    @Override
    public Double getPropertyAsNumber(String propertyName) {
        if (!isValidPropertyName(propertyName)) return 0.0;
        if (propertyName.equals("LockAspectRatio")) {
            // Read from the model, not from the state.
            return imageModel.locked ? 1.0 : 0.0;
        }
        return super.getPropertyAsNumber(propertyName);
    }

    @Override
    public String getPropertyAsString(String propertyName) {
        // Unlike the numeric getter, which returns 0.0, an unknown name yields null here.
        if (!isValidPropertyName(propertyName)) return null;
        if (propertyName.equals("ImageSource")) {
            return state.imageSource;
        } else if (propertyName.equals("ImagePlacement")) {
            return state.imagePlacement;
        }
        return super.getPropertyAsString(propertyName);
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public boolean setPropertyAsString(String property, String value) {
        if (isValidPropertyName(property)) {
            if (property.equals("ImageSource")) {
                // label must be set before loadImage, which reads it; the state keeps the
                // requested source string.
                imageData.label = value;
                loadImage();
                state.imageSource = value;
                return true;
            } else if (property.equals("ImagePlacement")) {
                // updateImage reapplies the current bitmap with the new placement index.
                imageData.code = FitModes.indexOfMode(value, true);
                updateImage();
                state.imagePlacement = value;
                return true;
            }
            return super.setPropertyAsString(property, value);
        }
        // Invalid property names are rejected with false.
        return false;
    }

    private Resources getResources() {
        // host must be an Activity here; the cast throws otherwise.
        return ((Activity) host).getResources();
    }
}
