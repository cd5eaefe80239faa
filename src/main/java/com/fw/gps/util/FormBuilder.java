/*
 * Builds an Android form from a command's pipe-separated config string, and checks entered values
 * against the same field descriptors. The constructor splits the config at '|' into one descriptor
 * per field. buildView then splits each descriptor at '-' and makes an edit box, radio group,
 * spinner or tap-to-pick time box for it, laying them out in centred rows whose widths are
 * percentages of the dialog width. Each widget is appended to views, with a kind code at the same
 * index in widgetTypes, so callers can read values back in descriptor order. validate and
 * allowsEmpty take one descriptor and a string and answer from the descriptor's flags and bounds.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.fw.gps.model.CommandItem;
import com.fw.whze.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for dynamically creating form 
 */

public class FormBuilder {

    /**
     * Command whose config string drives the form; it is read once, in the constructor.
     */
    public CommandItem config;
    /**
     * Widgets in descriptor order, filled by buildView, so the list is empty until it runs;
     * calling buildView again appends another set.
     */
    public List<View> views;
    /**
     * One '-' separated field descriptor per element: index 1 is the widget kind, 2 the hint or
     * label, 3 the width percentage, 4 the choice list or empty flag, 5 the input or seconds flag,
     * and 6 and 7 the lower and upper bounds.
     */
    public String[] configParts;
    /**
     * Parallel to views: 0 for a free-text edit box, 1 for a radio group or spinner, 2 for a time
     * box.
     */
    public List<Integer> widgetTypes;
    Activity activity;
    
	public FormBuilder(Activity activity, CommandItem config) {
		this.activity = activity;
		this.config = config;
		this.views = new ArrayList<View>();
		// The pipe is escaped because split takes a regex, where a bare pipe would match the empty
		// string at every position.
		this.configParts = config.getConfig().split("\\|");
		this.widgetTypes = new ArrayList<Integer>();
	}
	
	public View buildView() {
		// rowWidth sums, for the current row, each field's percentage plus 5 as a gap allowance;
		// dialogWidth is the pixel width that the percentages are taken of.
		int rowWidth = 0,  dialogWidth = (int)activity.getResources().getDimension(R.dimen.dialog_width);
        LinearLayout parentLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLayout.setLayoutParams(layoutParams);
        parentLayout.setOrientation(LinearLayout.VERTICAL);
        parentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        
        // First row; each later row is created the same way when the previous one fills up.
        LinearLayout horizontalLayout = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        horizontalLayout.setLayoutParams(layoutParams2);
        horizontalLayout.setGravity(Gravity.CENTER);
        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		for (int i = 0; i < configParts.length; i++) {

            String[] properties = configParts[i].split("-");
            // The sum is taken before the fit check, so it includes this widget. With 45% fields,
            // the first gives 50, the second 100 and still fits, and the third gives 150, which
            // wraps.
            rowWidth += Integer.valueOf(properties[3]) + 5;
            // Pixel width from the percentage, with integer division truncating: a 600 px dialog
            // and 45 gives 270.
            int width = (dialogWidth * Integer.valueOf(properties[3])) / 100;
            if(properties[1].equals("0")) {  //edittext

                EditText input = new EditText(activity);
                LinearLayout.LayoutParams layoutParams0 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);

                layoutParams0.setMargins(10, 10, 15, 15);
                input.setLayoutParams(layoutParams0);
                input.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                input.setHint(properties[2]);

                // Index 5 picks the keyboard: 3 hides the text as a password, 2 allows digits
                // only, 1 opens the phone pad, and any other value keeps the default text input.
                if (properties[5].equals("3")) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else if (properties[5].equals("2")) {
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (properties[5].equals("1")) {
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                }
                views.add(input);
                widgetTypes.add(0);

                // Over 100 means this widget would overflow. The finished row goes into the
                // parent, and a fresh row starts with this widget alone, its width restarting the
                // running total.
                if(rowWidth > 100) {
                    parentLayout.addView(horizontalLayout);

                    rowWidth = Integer.valueOf(properties[3]) + 5;
                    horizontalLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    horizontalLayout.setLayoutParams(layoutParams3);
                    horizontalLayout.setGravity(Gravity.CENTER);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.addView(input);
                } else {
                    horizontalLayout.addView(input);
                }

                // The last field has to add the row in progress, because nothing after the loop
                // adds it.
                if (i == configParts.length - 1) {
                    parentLayout.addView(horizontalLayout);
                }
            } else if(properties[1].equals("99")) { //Radio Group

                if (configParts.length > 1) {
                    TextView text = new TextView(activity);
                    text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    text.setText(properties[2]);
                }

                RadioGroup group = new RadioGroup(activity);
                group.setOrientation(RadioGroup.VERTICAL);

                // Choices are comma-separated in index 4, and each button's id is its position, so
                // the group's checked id is the chosen index.
                String[] choices = properties[4].split(",");
                for (int id = 0; id < choices.length; id++) {
                    RadioButton radio = new RadioButton(activity);
                    radio.setText(choices[id]);
                    radio.setId(id);
                    radio.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    group.addView(radio);
                }
                views.add(group);
                widgetTypes.add(1);

                if(rowWidth > 100) {
                    parentLayout.addView(horizontalLayout);

                    rowWidth = Integer.valueOf(properties[3]) + 5;
                    horizontalLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    horizontalLayout.setLayoutParams(layoutParams3);
                    horizontalLayout.setGravity(Gravity.CENTER);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.addView(group);
                } else {
                    horizontalLayout.addView(group);
                }

                if (i == configParts.length - 1) {
                    parentLayout.addView(horizontalLayout);
                }
            } else if(properties[1].equals("1")) {  //Spinner
                // Spinner items also come from the comma list in index 4, shown with the
                // platform's simple item layout.
                String[] spinnerItems = properties[4].split(",");
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                        android.R.layout.simple_spinner_item, spinnerItems);

                Spinner spinner = new Spinner(activity);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams1.setMargins(10, 10, 15, 15);
                spinner.setLayoutParams(layoutParams1);
                spinner.setAdapter(adapter);
                views.add(spinner);
                widgetTypes.add(1);

                if(rowWidth > 100) {
                    parentLayout.addView(horizontalLayout);

                    rowWidth = Integer.valueOf(properties[3]) + 5;
                    horizontalLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    horizontalLayout.setLayoutParams(layoutParams3);
                    horizontalLayout.setGravity(Gravity.CENTER);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.addView(spinner);
                } else {
                    horizontalLayout.addView(spinner);
                }

                if (i == configParts.length - 1) {
                    parentLayout.addView(horizontalLayout);
                }
            } else if(properties[1].equals("2")) { //Time Picker
                EditText time = new EditText(activity);
                LinearLayout.LayoutParams timeLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
                timeLayoutParams.setMargins(10, 10, 15, 15);
                time.setLayoutParams(timeLayoutParams);
                time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                time.setHint(properties[2]);
                time.setGravity(Gravity.CENTER);
                // Cursor and focus are turned off so a tap reaches the click listener and opens
                // the picker instead of a keyboard; the text changes only through the dialog.
                time.setCursorVisible(false);
                time.setFocusable(false);
                time.setFocusableInTouchMode(false);
                // Index 5 equal to 1 appends a fixed ":00" seconds part to the picked time.
                final boolean withSeconds = properties[5].equals("1");
                time.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText et= (EditText)view;
                        TimePickerDialog timePickerDialog;
                        // With no text yet the dialog opens at 00:00; otherwise it opens at the
                        // hour and minute parsed from the current text. The final true argument
                        // puts the picker in 24-hour mode.
                        if(TextUtils.isEmpty(et.getText().toString())) {
                            timePickerDialog = new TimePickerDialog(activity,new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker timePicker, int i, int i2) {
                                    // Two-digit padding: hour 7 and minute 5 become 07:05, or
                                    // 07:05:00 with seconds.
                                    DecimalFormat formatter = new DecimalFormat("00");
                                    if(withSeconds) {
                                        ((EditText)view).setText(formatter.format(i) + ":" + formatter.format(i2) + ":00");
                                    }else {
                                        ((EditText)view).setText(formatter.format(i) + ":" + formatter.format(i2));
                                    }
                                }
                            }, 0, 0, true);
                        } else {
                            // Only the first two parts are read, so a seconds part, always 00
                            // here, is ignored.
                            String parts[] = et.getText().toString().split(":");
                            if(withSeconds) {
                                timePickerDialog = new TimePickerDialog(activity,new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int i, int i2) {
                                        DecimalFormat formatter = new DecimalFormat("00");
                                        ((EditText)view).setText(formatter.format(i) + ":" + formatter.format(i2) + ":00");
                                    }
                                }, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), true);
                            } else {
                                timePickerDialog = new TimePickerDialog(activity,new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker, int i, int i2) {
                                        DecimalFormat formatter = new DecimalFormat("00");
                                        ((EditText)view).setText(formatter.format(i) + ":" + formatter.format(i2));
                                    }
                                }, Integer.valueOf(parts[0]), Integer.valueOf(parts[1]), true);
                            }
                        }


                        timePickerDialog.show();
                    }
                });



                views.add(time);
                widgetTypes.add(2);

                if(rowWidth > 100) {
                    parentLayout.addView(horizontalLayout);

                    rowWidth = Integer.valueOf(properties[3]) + 5;
                    horizontalLayout = new LinearLayout(activity);
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    horizontalLayout.setLayoutParams(layoutParams3);
                    horizontalLayout.setGravity(Gravity.CENTER);
                    horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                    horizontalLayout.addView(time);
                } else {
                    horizontalLayout.addView(time);
                }

                if (i == configParts.length - 1) {
                    parentLayout.addView(horizontalLayout);
                }
            }
        }
		// The parent holds one child per row, in field order.
		return parentLayout;
	}

    /**
     * Validate a field based on the field descriptor from a command's config string
     */
	public boolean validate(String fieldDescriptor, String content) {
        //0-1-Model-1-0-1-1-30
		String[] properties = fieldDescriptor.split("-");
		
		// Empty content is valid only when index 4 is 1, and no bounds are checked in that case.
		if(TextUtils.isEmpty(content)) {
			if(properties[4].equals("1")) {
				return true;
			} else {
				return false;
			}
		} else {
			// Numbers (index 5 is 2) are bounded by value and everything else by length; a '!' at
			// index 6 or 7 drops that bound, and both bounds are inclusive.
			if(properties[5].equals("2")) { // Number
				int numContent;
				try {
					// Text that is not a whole int, such as 3.5 or a value past the int range,
					// fails here.
					numContent = Integer.valueOf(content);
				} catch (NumberFormatException e) {
					return false;
				}
				// With bounds 1 and 30, the values 0 and 31 fail while 1 and 30 pass.
				if((properties[6].equals("!") || (numContent >= Integer.valueOf(properties[6]))) &&
						(properties[7].equals("!") || (numContent <= Integer.valueOf(properties[7])))) {
					return true;
				} else {
					return false;
				}
			} else { // String
				// With bounds 1 and 30, any string of 1 to 30 characters passes.
				int strLen = content.length();
				if((properties[6].equals("!") || (strLen >= Integer.valueOf(properties[6]))) &&
						(properties[7].equals("!") || (strLen <= Integer.valueOf(properties[7])))) {
					return true;
				} else {
					return false;
				}
			}
		}
	}

    /**
     * Whether the content is acceptable: non-empty, or empty where the field
     * in the command configuration allows empty values.
     */
	public boolean  allowsEmpty(String fieldDescriptor, String content) {
		String[] properties = fieldDescriptor.split("-");
		
		// Same empty check as the first step of validate, but with no type or bound check, so any
		// non-empty content is accepted.
		if(TextUtils.isEmpty(content)) {
			if(properties[4].equals("1")) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
}
