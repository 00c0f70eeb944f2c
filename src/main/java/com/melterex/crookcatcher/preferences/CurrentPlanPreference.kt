package com.melterex.crookcatcher.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.melterex.crookcatcher.R

/**
 * Views are looked up again on every bind, so the exposed view references point to the most
 * recently bound row. Until the first bind (the row may be off screen when the plan is answered)
 * they are detached views; each bind takes over the visibility last set on them.
 */
class CurrentPlanPreference : Preference {
  var progressIndicator: View? = null
    private set
  var refreshButton: Button? = null
    private set
  var fixPaymentButton: Button? = null
    private set
  private var refreshClickListener: View.OnClickListener? = null
  private var fixPaymentClickListener: View.OnClickListener? = null

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    setUp()
  }

  private var fixPaymentVisible = false

  private fun setUp() {
    layoutResource = R.layout.preference_current_plan
    progressIndicator = View(context)
    refreshButton = Button(context).apply { visibility = View.GONE }
  }

  /**
   * Row clicks are disabled. Only the two buttons respond.
   */
  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    val progressShown = progressIndicator?.visibility
    val refreshShown = refreshButton?.visibility
    progressIndicator = holder.findViewById(R.id.progressIndicator)
    progressShown?.let { progressIndicator?.visibility = it }
    holder.itemView.isClickable = false
    refreshButton = holder.findViewById(R.id.btnCurrentPlanRefresh) as Button
    refreshShown?.let { refreshButton?.visibility = it }
    // The listener is read when the button is clicked, not when it is bound, so listeners set
    // after binding still take effect.
    refreshButton?.setOnClickListener { v ->
      onRefreshClick(
        this,
        v
      )
    }
    fixPaymentButton = holder.findViewById(R.id.btn_fix_payment) as Button
    // Visibility is applied only here. A change made through setFixPaymentVisible shows after the
    // next bind.
    fixPaymentButton?.visibility = if (fixPaymentVisible) View.VISIBLE else View.GONE
    fixPaymentButton?.setOnClickListener { v -> onFixPaymentClick(this, v) }
  }

  fun setFixPaymentClickListener(listener: View.OnClickListener?) {
    fixPaymentClickListener = listener
  }

  fun setRefreshClickListener(listener: View.OnClickListener?) {
    refreshClickListener = listener
  }

  fun setFixPaymentVisible(visible: Boolean) {
    fixPaymentVisible = visible
  }

  companion object {
    private fun onRefreshClick(preference: CurrentPlanPreference, view: View) {
      preference.refreshClickListener?.onClick(view)
    }

    private fun onFixPaymentClick(preference: CurrentPlanPreference, view: View) {
      preference.fixPaymentClickListener?.onClick(view)
    }
  }
}
