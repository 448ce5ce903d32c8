package com.bravano.vvportal.controller;

import android.app.Fragment;

/**
 * Base of the app's pages: a platform Fragment. The pages use only the framework's members, so
 * none of them may be final or changed here.
 */
public class VVPBaseFragment extends Fragment {
}
