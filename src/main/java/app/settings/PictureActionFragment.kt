package app.settings

import com.melterex.crookcatcher.R

/** The picture taken at a failed unlock: on/off, how many, quality and rotation. */
class PictureActionFragment : SubScreenFragment(R.xml.config_action_picture)
