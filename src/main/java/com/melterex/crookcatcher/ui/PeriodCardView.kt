package com.melterex.crookcatcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.melterex.crookcatcher.R

class PeriodCardView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
  private val periodCountView: TextView
  private val periodUnitView: TextView
  private val periodPriceView: TextView
  val btnPeriodTrial: MaterialButton
  private val discountCard: CardView
  private val discountView: TextView
  val cardView: MaterialCardView

  /**
   * Sets the period count for this card (e.g. "1", "12")
   */
  fun setPeriodCount(periodCount: String?) {
    periodCountView.text = periodCount
  }

  /**
   * Sets the period unit for this price card (e.g. "month", "years")
   */
  fun setPeriodUnit(periodUnit: String?) {
    periodUnitView.text = periodUnit
  }

  /**
   * Sets the period price for this price card (e.g. "49,-", "$ 99")
   */
  fun setPeriodPrice(periodPrice: String?) {
    periodPriceView.text = periodPrice
  }

  /**
   * Null or empty text makes the button INVISIBLE rather than GONE, so the card keeps its space
   * and cards stay the same height.
   */
  fun setButtonText(text: String?) {
    if (text != null && !text.isEmpty()) {
      btnPeriodTrial.visibility = VISIBLE
      btnPeriodTrial.setText(text)
    } else {
      btnPeriodTrial.visibility = INVISIBLE
    }
  }

  /**
   * Sets the optional discount text for this price card (e.g. "33%", "Save 52%")
   */
  fun setDiscountText(discountText: String?) {
    // As with the button, INVISIBLE keeps the badge space so the layout does not shift when there
    // is no discount.
    if (discountText != null && !discountText.isEmpty()) {
      discountCard.visibility = VISIBLE
      discountView.text = discountText
    } else {
      discountCard.visibility = INVISIBLE
    }
  }

  /**
   * Child views must be found before the setters run, because every setter writes straight to
   * them.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.view_period_card, this, true)
    periodCountView = findViewById(R.id.tv_period_count)
    periodUnitView = findViewById(R.id.tv_period_unit)
    periodPriceView = findViewById(R.id.tv_period_price)
    btnPeriodTrial = findViewById(R.id.btn_period_trial)
    discountCard = findViewById(R.id.cv_period_discount)
    discountView = findViewById(R.id.tv_period_discount)
    cardView = findViewById(R.id.card_view)
    // XML attributes are read only when inflated with attrs. Views built in code start with the
    // layout defaults.
    attrs?.let {
      val a = context.theme.obtainStyledAttributes(attrs, R.styleable.PeriodCardView, 0, 0)
      try {
        val periodCount = a.getString(R.styleable.PeriodCardView_periodCount)
        val periodUnit = a.getString(R.styleable.PeriodCardView_periodUnit)
        val periodPrice = a.getString(R.styleable.PeriodCardView_periodPrice)
        val buttonText = a.getString(R.styleable.PeriodCardView_buttonText)
        val discountText = a.getString(R.styleable.PeriodCardView_discountText)
        setPeriodCount(periodCount)
        setPeriodUnit(periodUnit)
        setPeriodPrice(periodPrice)
        setButtonText(buttonText)
        setDiscountText(discountText)
      } finally {
        // Recycling in finally releases the TypedArray even if a setter throws.
        a.recycle()
      }
    }
    // The whole card is clickable and focusable, not just its button.
    setClickable(true)
    isFocusable = true
  }
}
