package com.melterex.crookcatcher.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.melterex.crookcatcher.R

class ReviewCardView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
  private val reviewTextView: TextView
  private val authorTextView: TextView
  fun setReviewText(reviewText: String) {
    reviewTextView.text = reviewText
  }

  fun setAuthorText(authorText: String) {
    authorTextView.text = authorText
  }

  init {
    LayoutInflater.from(context).inflate(R.layout.list_item_review, this, true)
    reviewTextView = findViewById(R.id.review_text)
    authorTextView = findViewById(R.id.author_text)
    // A missing attribute gives null, which leaves that text empty. Values are written straight to
    // the views and skip the setters, which accept only non-null text.
    attrs?.let {
      val a = context.obtainStyledAttributes(attrs, R.styleable.ReviewCardView)
      val reviewText = a.getString(R.styleable.ReviewCardView_reviewText)
      val authorText = a.getString(R.styleable.ReviewCardView_authorText)
      reviewTextView.text = reviewText
      authorTextView.text = authorText
      a.recycle()
    }
  }
}
