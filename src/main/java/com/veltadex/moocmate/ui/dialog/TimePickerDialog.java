/*
 * Lets the user pick a deadline up to eleven days ahead with three NumberPickers: a day among the
 * next twelve, an hour and a minute. One shared listener keeps choices for today from going into
 * the past by raising the hour and minute minimums to the current time whenever today is chosen.
 * The same listener updates a title that counts the days left. The positive button returns the
 * chosen moment as epoch milliseconds under "deadline"; the negative result is null.
 */
package com.veltadex.moocmate.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.veltadex.moocmate.R;

import java.util.Calendar;

/**
 * 一个专门用于选择时间的对话框
 */
public final class TimePickerDialog extends BaseConfirmDialog {

    private NumberPicker datePicker; //日期选择器
    NumberPicker hourPicker; //小时选择器
    NumberPicker minPicker; //分钟选择器

    TextView title; //标题栏

    public TimePickerDialog(Context context) {
        super(context);
        title = (TextView) mContentView.findViewById(R.id.deadline_title);
        datePicker = (NumberPicker) mContentView.findViewById(R.id.date_picker);
        hourPicker = (NumberPicker) mContentView.findViewById(R.id.hour_picker);
        minPicker = (NumberPicker) mContentView.findViewById(R.id.minute_picker);

        // The pickers must be found first, since initDatePicker configures them.
        initDatePicker();

        // Default negative button: no listener, so it dismisses.
        setNegativeButton(null, 0, null);
    }

    @Override
    protected final int getContentLayoutID() {
        return R.layout.dialog_content_time_picker;
    }

    public final TimePickerDialog setNegativeButton(OnButtonClickListener listener) {
        super.setNegativeButton(null, 0, listener);
        return this;
    }

    public final TimePickerDialog setPositiveButton(OnButtonClickListener listener) {
        // Default positive label in blue; the listener gets getPositiveResult.
        super.setPositiveButton(getContext().getString(R.string.dialog_pos_normal), R.color.color_24b0f0, listener);
        return this;
    }

    private void initDatePicker() {
        //获取当前时间
        final Calendar instance = Calendar.getInstance();

        //显示近期12天
        final String[] rawDates = new String[12];

        for (int i = 0; i < 12; i++) {
            // Calendar.MONTH is zero-based, hence the +1: March 5 reads "3月5日". Adding a day per
            // pass leaves instance twelve days ahead with its hour and minute still those of now,
            // which the limits below and the listener read.
            rawDates[i] = (instance.get(Calendar.MONTH) + 1) + "月" + instance.get(Calendar.DAY_OF_MONTH) + "日";
            instance.add(Calendar.DAY_OF_YEAR, 1);
        }

        datePicker.setMinValue(0);
        datePicker.setMaxValue(11);

        datePicker.setDisplayedValues(rawDates);

        //用户不能选择过去的时间
        hourPicker.setMinValue(instance.get(Calendar.HOUR_OF_DAY)); //只允许选择当天的未来时间
        // getActualMaximum gives 23 for hours and 59 for minutes, so today starts with the range
        // from the current time to the end of the day.
        hourPicker.setMaxValue(instance.getActualMaximum(Calendar.HOUR_OF_DAY));

        minPicker.setMinValue(instance.get(Calendar.MINUTE));
        minPicker.setMaxValue(instance.getActualMaximum(Calendar.MINUTE));

        //设置默认的显示
        datePicker.setValue(0);
        hourPicker.setValue(instance.get(Calendar.HOUR_OF_DAY));
        minPicker.setValue(instance.get(Calendar.MINUTE));

        SpannableString spannableString = new SpannableString("截止时间：还剩0天");
        // The span covers the character before the last one, which is the single day digit, here
        // 0.
        spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_ff6b81)),
                spannableString.length() - 2, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableString);

        NumberPicker.OnValueChangeListener changeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                switch (picker.getId()) {
                    case R.id.date_picker:
                        int value = picker.getValue();
                        // Counts under 4 stay one digit, so the same span colors exactly that
                        // digit: "还剩3天" colors the 3. Counts of 4 and more show uncolored.
                        if (value < 4) {
                            SpannableString spannableString = new SpannableString("截止时间：还剩" + value + "天");
                            spannableString.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.color_ff6b81)),
                                    spannableString.length() - 2, spannableString.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            title.setText(spannableString);
                        } else {
                            title.setText("截止时间：还剩" + value + "天");
                        }
                        // Later days allow the full 0–23 and 0–59 range; returning to today
                        // restores the current hour and minute as minimums.
                        if (value > 0) {
                            hourPicker.setMinValue(0);
                            hourPicker.setMaxValue(23);

                            minPicker.setMinValue(0);
                            minPicker.setMaxValue(59);
                        } else if (value == 0) {
                            hourPicker.setMinValue(instance.get(Calendar.HOUR_OF_DAY));
                            hourPicker.setMaxValue(23);

                            minPicker.setMinValue(instance.get(Calendar.MINUTE));
                            minPicker.setMaxValue(59);
                        }
                        break;
                    case R.id.hour_picker:
                        //仅当天的当前小时限制分钟
                        if (datePicker.getValue() == 0
                                && picker.getValue() == instance.get(Calendar.HOUR_OF_DAY)) {
                            minPicker.setMinValue(instance.get(Calendar.MINUTE));
                            minPicker.setMaxValue(59);
                        } else {
                            minPicker.setMinValue(0);
                            minPicker.setMaxValue(59);
                        }
                        break;
                }
            }
        };

        // The minute picker needs no listener, since no other picker depends on it.
        datePicker.setOnValueChangedListener(changeListener);
        hourPicker.setOnValueChangedListener(changeListener);
    }

    @Override
    protected final Bundle getPositiveResult() {
        Bundle result = new Bundle();
        Calendar instance = Calendar.getInstance();
        // Starts from the current time, so seconds and milliseconds are those of now. With today
        // as day 100 of the year and picker value 3, the day becomes 103 at the chosen hour and
        // minute.
        instance.set(Calendar.DAY_OF_YEAR, Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + datePicker.getValue());
        instance.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        instance.set(Calendar.MINUTE, minPicker.getValue());
        result.putLong("deadline", instance.getTimeInMillis());
        return result;
    }

    @Override
    protected final Bundle getNegativeResult() {
        // Negative listeners receive null.
        return null;
    }
}
