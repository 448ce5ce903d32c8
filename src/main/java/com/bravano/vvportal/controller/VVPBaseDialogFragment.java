package com.bravano.vvportal.controller;

import android.app.DialogFragment;

/**
 * Base of the app's dialogs: a platform DialogFragment. On a phone some of them are added inline
 * to a container instead of shown, and then getDialog() is null.
 */
public class VVPBaseDialogFragment extends DialogFragment {
}
