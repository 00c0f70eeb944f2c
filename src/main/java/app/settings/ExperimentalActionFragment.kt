package app.settings

import com.melterex.crookcatcher.R

/** Experimental actions on the lock screen (the home screen warns when they lack the device admin). */
class ExperimentalActionFragment : SubScreenFragment(R.xml.config_action_exp)
