/*
 * Declares the services a form control needs from its host screen: listener objects for clicks,
 * focus, keys, checks, selections and dialogs, plus access to the root layout, screen, registries,
 * value map and image and typeface resolvers. Controls such as FormClickListener hold a
 * ControlContext and call back into it. Any class that hosts form controls implements it.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.flow.step.ItemBase;
import app.flow.step.NamedSelector;
import app.formula.Value;
import app.login.ProfileItem;
import app.scanner.controls.ControlRegistry;
import app.image.source.BitmapResolver;
import app.image.source.ImageResolver;

import com.brinetia.mobileclient.screens.FormScreen;
import com.brinetia.mobileclient.ui.DSIRelativeLayout;

import java.util.List;
import java.util.Map;
import java.util.Stack;

public interface ControlContext {

	View.OnFocusChangeListener getPrimaryFocusListener();
	View.OnClickListener getClickListener();
	View.OnClickListener getSecondaryClickListener();
	View.OnClickListener getDoneClickListener();
	DialogInterface.OnClickListener getDialogClickListener();
	CompoundButton.OnCheckedChangeListener getCheckChangeListener();
	DSIRelativeLayout getRootLayout();
	FormScreen getScreen();
	ImageResolver<Typeface> getTypefaceProvider();
	View.OnFocusChangeListener getFocusListener();
	/**
	 * FormClickListener calls this with the non-null ProfileItem that a ChartComponent returns for
	 * its event type.
	 */
	void attachListener(ProfileItem item);
	/**
	 * Fills the given layout from the items, with the selector stack passed along; the meaning of
	 * the boolean result is left to the implementation.
	 */
	boolean populate(DSIRelativeLayout layout, List<ItemBase> itemBases, Stack<NamedSelector> stateStack);
	void showMessage(String message);
	void logMessage(String message);
	View.OnClickListener getCustomClickListener();
	ControlRegistry getControlRegistry();
	DSIEditText_TextInput.OnTextChangedListener getEditTextWatcher();
	/**
	 * Despite its name, this getter returns the key-press listener type declared by
	 * DSIEditText_TextInput.
	 */
	DSIEditText_TextInput.OnKeyPressListener getEditTextFocusListener();
	AdapterView.OnItemSelectedListener getItemSelectedListener();
	View.OnClickListener getAltClickListener();
	View.OnKeyListener getKeyListener();
	Map<String, Value> getValueMap();
	View.OnFocusChangeListener getInnerFocusListener();
	DialogInterface.OnCancelListener getCancelListener();
	BitmapResolver getResourceProvider();
	View.OnFocusChangeListener getOuterFocusListener();
}
