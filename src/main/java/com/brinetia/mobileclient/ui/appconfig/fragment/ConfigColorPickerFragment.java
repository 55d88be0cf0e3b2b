/*
 * Edits one color setting through a picker control plus three synchronized groups of inputs:
 * hue/saturation/value, red/green/blue, and a hex string. A color comes in from the arguments as a
 * string, is pushed into the picker, and is spread across every field by updateViews. When the
 * picker reports a change, or an input group loses focus and parses, onColorChanged rewrites every
 * field and saves the color as "#rrggbb" through the base class. The hsvValues array is shared
 * between the display path and the HSV input path, and onCreateView must run readArguments, then
 * setupViews, then attach the focus listeners.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Services;
import app.util.StringUtils;

import com.brinetia.mobileclient.honeywell.R;

/**
 * Registered as the picker's listener and handed to each focus listener, so both picker drags and
 * typed edits end in onColorChanged.
 */
public class ConfigColorPickerFragment extends BaseConfigFragment implements DSIColorPicker.OnColorChangedListener {
		private DSIColorPicker colorPicker = null;
		private TextView preview = null;
		private EditText hueField = null,
						 saturationField = null,
						 valueField = null,
						 redField = null,
						 greenField = null,
						 blueField = null,
						 hexField = null;
		private HsvFocusListener hsvFocusListener = null;
		private RgbFocusListener rgbFocusListener = null;
		private HexFocusListener hexFocusListener = null;
		private TextWatcher hexWatcher = null;
		/**
		 * Scratch buffer reused for every HSV conversion: updateViews fills it from a color, and
		 * HsvFocusListener overwrites it from the text fields.
		 */
		private float [] hsvValues = new float[3];
		/**
		 * Stays white when the arguments carry no color or one that does not parse.
		 */
		private int initialColor = Color.WHITE;


		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
				super.onActivityCreated(savedInstanceState);
				// On recreation, the color saved by onSaveInstanceState replaces the argument
				// color and the picker is reset to match; the fields are refreshed in both cases.
				if (savedInstanceState != null) {
						initialColor = savedInstanceState.getInt("INITIAL_COLOR", initialColor);
						colorPicker.setColor(initialColor);
				}
				updateViews(initialColor);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = null;
				readArguments();
				rootView = inflater.inflate(R.layout.appconfig_colorpicker_detail_layout, container, false);
				setupViews(rootView);
				setHasOptionsMenu(true);
				// Focus moves to the picker before any field has a focus listener, so this move
				// cannot start a parse of a field.
				colorPicker.requestFocus();
				attachFocusListeners();
				return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
				if (item.getItemId() == android.R.id.home) {
						// Pops this fragment when it is on the back stack; otherwise it falls back
						// to the activity's normal back handling.
						if (!getActivity().getFragmentManager().popBackStackImmediate()) {
								getActivity().onBackPressed();
						}
						return true;
				}
				return super.onOptionsItemSelected(item);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
				super.onSaveInstanceState(outState);
				// Saves the picker's current color rather than initialColor, so edits made since
				// the screen opened survive recreation.
				outState.putInt("INITIAL_COLOR", colorPicker.getColor());
		}

		/**
		 * Hue, saturation and value share one listener, and red, green and blue share another,
		 * because each group is read as a whole when any of its members loses focus.
		 */
		private void attachFocusListeners() {
				hexFocusListener = new HexFocusListener(this);
				hexField.setOnFocusChangeListener(hexFocusListener);

				hsvFocusListener = new HsvFocusListener(this);
				hueField.setOnFocusChangeListener(hsvFocusListener);
				saturationField.setOnFocusChangeListener(hsvFocusListener);
				valueField.setOnFocusChangeListener(hsvFocusListener);

				rgbFocusListener = new RgbFocusListener(this);
				redField.setOnFocusChangeListener(rgbFocusListener);
				greenField.setOnFocusChangeListener(rgbFocusListener);
				blueField.setOnFocusChangeListener(rgbFocusListener);
		}

		@Override
		protected void readArguments() {
				super.readArguments();
				String colorValue = getArguments().getString("INITIAL_COLOR", "");
				// An empty or missing argument keeps the current initialColor; a string that
				// Color.parseColor rejects is logged and replaced by white.
				if (!StringUtils.isEmpty(colorValue)) {
						try {
								initialColor = Color.parseColor(colorValue);
						} catch (Exception e) {
								Services.fileOptions.logError(1, "Error parsing color ", e);
								initialColor = Color.WHITE;
						}
				}
		}


		@Override
		protected void setupViews(View rootView) {
				super.setupViews(rootView);
				colorPicker = (DSIColorPicker)rootView.findViewById(R.id.color_picker_control);
				colorPicker.setOnColorChangedListener(this);
				preview = (TextView)rootView.findViewById(R.id.preview);
				redField = (EditText)rootView.findViewById(R.id.rgbRed);
				greenField = (EditText)rootView.findViewById(R.id.rgbGreen);
				blueField = (EditText)rootView.findViewById(R.id.rgbBlue);
				hueField = (EditText)rootView.findViewById(R.id.hsvHue);
				saturationField = (EditText)rootView.findViewById(R.id.hsvSaturation);
				valueField = (EditText)rootView.findViewById(R.id.hsvValue);
				hexField = (EditText)rootView.findViewById(R.id.hexField);
				// Runs only after every view has been found, because updateViews writes into all
				// of the fields.
				colorPicker.setColor(initialColor);
				updateViews(initialColor);
		}

		/**
		 * The parameter shadows the field and holds whatever color is being shown, not necessarily
		 * the starting one.
		 */
		private void updateViews(int initialColor) {
				preview.setBackgroundColor(initialColor);
				Color.colorToHSV(initialColor, hsvValues);
				hueField.setText(String.valueOf(hsvValues[0]));
				saturationField.setText(String.valueOf(hsvValues[1]));
				valueField.setText(String.valueOf(hsvValues[2]));
				redField.setText(String.valueOf(Color.red(initialColor)));
				greenField.setText(String.valueOf(Color.green(initialColor)));
				blueField.setText(String.valueOf(Color.blue(initialColor)));
				// Drops the first two hex digits of the ARGB int: for an opaque 0xFF336699,
				// toHexString gives "ff336699" and the field shows "#336699".
				hexField.setText(String.format("#%s", Integer.toHexString(initialColor).substring(2)));
				// Each call replaces the previous watcher, so only one length limiter stays
				// attached to the hex field.
				if (hexWatcher != null) {
						hexField.removeTextChangedListener(hexWatcher);
				}
				hexWatcher = new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {

						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {
								String value = s.toString();
								int length = value.length();
								// Caps the field at seven characters with a leading '#' and at six
								// without one. Typing into "#336699" gives "#3366991", which has
								// length 8, so its last character is deleted. That deletion runs
								// this method again with length 7, which stops it.
								if (value.startsWith("#")) {
										if (length >= 8) {
												s.delete(length - 1, length);
										}
								} else {
										if (length >= 7) {
												s.delete(length - 1, length);
										}
								}
						}
				};
				hexField.addTextChangedListener(hexWatcher);
		}

		@Override
		public void onColorChanged(int newColor) {
				updateViews(newColor);
				// The saved form matches the hex field: "#" plus six digits, with alpha dropped.
				saveValue(String.format("#%s", Integer.toHexString(newColor).substring(2)));
		}

		class HexFocusListener implements View.OnFocusChangeListener {
				DSIColorPicker.OnColorChangedListener listener = null;

				HexFocusListener(DSIColorPicker.OnColorChangedListener listener) {
						this.listener = listener;
				}

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
								EditText field = (EditText)v;
								String value = field.getText().toString();
								// A missing '#' is added, so "336699" is parsed as "#336699"; text
								// that parseColor rejects is only logged, and the color stays as
								// it was.
								if (!value.startsWith("#")) {
										value = String.format("#%s", value);
								}
								try {
									int newColor = Color.parseColor(value);
										colorPicker.setColor(newColor);
										// Goes through the fragment so that every field is
										// rewritten and the value is saved.
										listener.onColorChanged(newColor);
								} catch (Exception e) {
										Services.fileOptions.logError(1, "Invalid Color ", e);
								}
						}
				}
		}

		class RgbFocusListener implements View.OnFocusChangeListener {
				DSIColorPicker.OnColorChangedListener listener = null;

				RgbFocusListener(DSIColorPicker.OnColorChangedListener listener) {
						this.listener = listener;
				}

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
						// All three fields are read again whichever one lost focus; for example,
						// 51, 102 and 153 become the opaque 0xFF336699.
						if (!hasFocus) {
								try {
										int red = Integer.parseInt(redField.getText().toString());
										int green = Integer.parseInt(greenField.getText().toString());
										int blue = Integer.parseInt(blueField.getText().toString());
										// Values outside 0 to 255 go to the same catch block as
										// non-numbers, so the picker keeps its previous color.
										if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
												throw new IllegalArgumentException("RGB component out of range");
										}
										int newColor = Color.argb(255, red, green, blue);
										colorPicker.setColor(newColor);
										listener.onColorChanged(newColor);
								} catch (Exception e) {
										Services.fileOptions.logError(1, "Invalid Color ", e);
								}
						}
				}
		}

		class HsvFocusListener implements View.OnFocusChangeListener {
				DSIColorPicker.OnColorChangedListener listener = null;

				HsvFocusListener(DSIColorPicker.OnColorChangedListener listener) {
						this.listener = listener;
				}

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
								try {
										// The parsed numbers overwrite the shared hsvValues buffer
										// before conversion; if a later field fails to parse, the
										// color is left unchanged.
										hsvValues[0] = Float.parseFloat(hueField.getText().toString());
										hsvValues[1] = Float.parseFloat(saturationField.getText().toString());
										hsvValues[2] = Float.parseFloat(valueField.getText().toString());
										// Alpha is fixed at 255, so a color built from HSV is
										// always opaque.
										int newColor = Color.HSVToColor(255, hsvValues);
										colorPicker.setColor(newColor);
										listener.onColorChanged(newColor);
								} catch (Exception e) {
										Services.fileOptions.logError(1, "Invalid Color ", e);
								}
						}
				}
		}
}
