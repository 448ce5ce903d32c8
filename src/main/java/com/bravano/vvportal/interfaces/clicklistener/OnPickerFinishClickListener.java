package com.bravano.vvportal.interfaces.clicklistener;

/**
 * The date, gender and province pickers hand their choice to this listener.
 */
public interface OnPickerFinishClickListener {
    void onDatePickerFinishClick(String date);

    void onGenderPickerFinishClick(String gender);

    void onProvincePickerFinishClick(String province);
}
