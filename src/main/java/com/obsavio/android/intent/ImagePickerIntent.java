/*
 * Lets the user pick one or more images with the system picker and returns their URIs as JSON. On
 * KitKat and later, execute() uses ACTION_OPEN_DOCUMENT limited to openable content; on earlier
 * versions it uses ACTION_GET_CONTENT. It wraps the intent in a chooser and starts it with request
 * code 1011. getResult() gathers the URIs from ClipData when present, or the single data URI
 * otherwise. It turns them into JSON, optionally pushes that into a named datasource, and returns
 * it.
 */
package com.obsavio.android.intent;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.obsavio.android.WireFragment;
import com.obsavio.android.container.RootView;
import com.obsavio.android.runtime.ApplicationContext;
import com.obsavio.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerIntent extends LaunchIntent {
    @SuppressLint("NewApi")
    @Override
    public String getResult(final int resultCode, final Intent data) {

        if (resultCode != Activity.RESULT_OK) {
            return null;
        }

        final List<Uri> imageURIS = new ArrayList<Uri>();

        // getClipData() exists only from Jelly Bean on, so older devices fall back to getData().
        final boolean haveSelectMultiple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

        final Uri uri = data.getData();

        // Where multi-select is supported, all of the URIs in ClipData are used if there is any.
        if (haveSelectMultiple) {
            final ClipData clipData = data.getClipData();
            if (clipData != null) {
                // Every clip item is taken; a multi-select of three images gives three URIs.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    final ClipData.Item item = clipData.getItemAt(i);
                    imageURIS.add(item.getUri());
                }
            } else {
                // Otherwise, the list contains just `uri`.
                imageURIS.add(uri);
            }
        } else {
            // If multi-select is not supported, then we just add `uri` as the only URI we know about.
            imageURIS.add(uri);
        }

        final RootView container = ApplicationContext.getInstance().getContainer();

        try {
            // If nothing was selected, abort.
            if (imageURIS.isEmpty()) {
                throw new Exception("Error - user selected no images.  This should not happen.");
            }

            final String result = toJson(imageURIS);

            final String datasourceName = getParam("datasource");
            if (datasourceName != null) {
                setDatasourceData(container, datasourceName, result);
            }

            return result;
        } catch (final Exception ex) {
            Logger2.error("ImagePickerIntent", ex, "Error in image selection: %s.", ex.getMessage());
        }
        return null;
    }

    @Override
    public void execute() {
        // An absent parameter means single selection; "yes" or "true" in any case enables multiple
        // selection.
        final boolean allowMultiselect = hasParam("allowmultiple") ? isTrueParam("allowmultiple") : false;
        final boolean canChooseMultiple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Intent intent = new Intent();
        intent.setType("image/*");
        if (canChooseMultiple) {
            intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }

        // Hand this intent's params to the application context.
        ApplicationContext.getInstance().applyParams(getParams());

        // Both branches use request code 1011, matching getRequestCode(); only the multi-select
        // extra and the chooser title differ.
        if (allowMultiselect) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            WireFragment.getInstance().startActivityForResult(Intent.createChooser(intent, "Select images"), 1011);
        } else {
            WireFragment.getInstance().startActivityForResult(Intent.createChooser(intent, "Select image"), 1011);
        }
    }

    @Override
    public String getName() {
        return "imagepicker";
    }

    @Override
    public int getRequestCode() {
        return 1011;
    }
}
