/*
 * Chips are added with addTag, which builds a TextView from an ItemTag and stores its margins in
 * MarginLayoutParams. onMeasure and onLayout apply the same wrapping rule to visible children in
 * order, so the rows measured match the rows placed. A child starts a new row only if the row
 * already holds something and adding the child would pass the width inside the padding. Gone
 * children take no space, and layout params of any other type are converted to MarginLayoutParams.
 */
package com.melnetro.qbeta.app

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.DrawableRes

/**
 * Flow layout of tag chips: children are placed left to right and wrap to a new row when the
 * next one does not fit the width. Each child's margins are kept.
 */
class TagLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewGroup(context, attrs) {

    /**
     * Look of one chip: text size in pixels, text colour, typeface style (0 is normal), background
     * drawable, outer margin and inner padding. key is kept as the chip view's tag.
     */
    class ItemTag(
        var text: String,
        var textSize: Int,
        var textColor: Int,
        var textStyle: Int,
        @DrawableRes var background: Int,
        var margin: Rect,
        var padding: Rect,
        var key: String
    )

    /**
     * Adds a chip built from the item and returns its view.
     */
    fun addTag(item: ItemTag): TextView {
        val chip = TextView(context)
        chip.text = item.text
        /**
         * The size is in raw pixels, not sp, so it does not follow the user's font scale.
         */
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.textSize.toFloat())
        chip.setTextColor(item.textColor)
        /**
         * Keeps the current typeface family and applies the given style, e.g. Typeface.BOLD.
         */
        chip.setTypeface(chip.typeface, item.textStyle)
        /**
         * 0 means no resource, which leaves the TextView's default background.
         */
        if (item.background != 0) chip.setBackgroundResource(item.background)
        chip.setPadding(item.padding.left, item.padding.top, item.padding.right, item.padding.bottom)
        chip.tag = item.key
        val lp = MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.setMargins(item.margin.left, item.margin.top, item.margin.right, item.margin.bottom)
        addView(chip, lp)
        return chip
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        // With no width limit, every chip stays on one row.
        val maxWidth = if (widthMode == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight

        var rowWidth = 0
        var rowHeight = 0
        var usedWidth = 0
        var usedHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // No used width is passed, so each child may be as wide as the whole content area; a
            // chip wider than that ends up on a row of its own.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The rowWidth > 0 check puts an oversized first child on the row rather than leaving
            // an empty row before it. E.g. with maxWidth 300, chips of 120 and 120 use 240; a
            // third chip of 100 would make 340, so it starts row two.
            if (rowWidth > 0 && rowWidth + w > maxWidth) {
                usedWidth = maxOf(usedWidth, rowWidth)
                usedHeight += rowHeight
                rowWidth = 0
                rowHeight = 0
            }
            rowWidth += w
            rowHeight = maxOf(rowHeight, h)
        }
        // The last row is closed here, because the loop only closes a row when the next one
        // starts.
        usedWidth = maxOf(usedWidth, rowWidth)
        usedHeight += rowHeight

        // resolveSize caps the content size at the parent's AT_MOST size, uses an EXACTLY size as
        // given, and keeps the content size when unspecified.
        setMeasuredDimension(
            resolveSize(usedWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(usedHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Right limit in the view's own coordinates, taken from its width r - l.
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val h = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // Same test as in onMeasure, with x > paddingLeft standing for a row that is not
            // empty, so rows break at the same chips.
            if (x > paddingLeft && x + w > maxRight) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            val left = x + lp.leftMargin
            val top = y + lp.topMargin
            // Children sit at the top of their row; a shorter chip is not centred in a taller row.
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x += w
            rowHeight = maxOf(rowHeight, h)
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    /**
     * Returning false for other types makes addView convert them through generateLayoutParams(p),
     * so the MarginLayoutParams casts in measure and layout hold.
     */
    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
