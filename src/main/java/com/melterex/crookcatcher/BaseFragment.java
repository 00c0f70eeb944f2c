package com.melterex.crookcatcher;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's fragments (home, captures, capture detail).
 */
public class BaseFragment extends Fragment {
}
