package com.prilezo.spanish.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView subclass that sizes itself to the aspect ratio of its drawable.
 * <p>
 * Optionally, an ancestor of this view (its parent, grandparent, etc.) can be
 * given as a reference view. A fraction of the reference view's width and
 * height then caps the space this view may take.
 */
public class AspectRatioImageView
	extends ImageView
{
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	/** Fit the drawable to the available width, deriving the height from it? */
	private final boolean adjustWidth;
	/** Fit the drawable to the available height, deriving the width from it? */
	private final boolean adjustHeight;

	/**
	 * Constructor
	 *
	 * @param context Context in which this view lives
	 * @param attrs   Attributes specified in an XML file
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Constructor
	 *
	 * @param context      Context in which this view lives
	 * @param attrs        Attributes specified in an XML file
	 * @param defStyleAttr Default style attribute
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs,
		final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// The mode attribute is a bit set: 1 adjusts the width and 2 adjusts the height, so 3
		// adjusts both. The default 0 adjusts neither, and the view then measures like a plain
		// ImageView.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// -1 means no reference view, and onMeasure then skips the cap.
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		// Both ratios default to 1. With both at 1, no cap is applied even when a reference view
		// is given.
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		typedArray.recycle();
	}

	/**
	 * Set this view's dimensions such that the aspect ratio of its drawable is
	 * maintained.
	 *
	 * @param widthMeasureSpec  Defined horizontal space
	 * @param heightMeasureSpec Defined vertical space
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// Get this view's padding
		final int pl = this.getPaddingLeft();
		final int pr = this.getPaddingRight();
		final int pt = this.getPaddingTop();
		final int pb = this.getPaddingBottom();
		// Vertical and horizontal padding
		final int vpad = pt + pb;
		final int hpad = pl + pr;

		// Initial desired width and height RESP. are start width and start height LESS any padding
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - hpad;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - vpad;

		// Is a reference view specified, with a ratio other than 1?
		if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1)))
		{
			ViewParent referenceView = getParent();
			// Stops at the first parent that is not a View, such as the view root. If no ancestor
			// has the id, the desired size stays uncapped.
			while (referenceView instanceof View)
			{
				// Have we found the specified reference view?
				if (((View) referenceView).getId() == referenceViewId)
				{
					// Yes
					final ViewGroup.LayoutParams layoutParms = ((View) referenceView).getLayoutParams();
					if (layoutParms != null)
					{
						// Use the reference view's layout size if set, else its measured size
						double lw = (layoutParms.width > 0) ? layoutParms.width : ((View) referenceView).getMeasuredWidth();
						final double wset = (lw * widthRatio) - hpad;
						double lh = (layoutParms.height > 0) ? layoutParms.height : ((View) referenceView).getMeasuredHeight();
						final double hset = (lh * heightRatio) - vpad;
						// Cap the desired size
						desiredWidth = ((wset > 0) && (desiredWidth > wset)) ? wset : desiredWidth;
						desiredHeight = ((hset > 0) && (desiredHeight > hset)) ? hset : desiredHeight;
					}
					break;
				}
				referenceView = (((View) referenceView).getParent());
			}
		}

		/*
		 * Set the view dimensions to match those of its image
		 */
		final Drawable drawable = getDrawable();
		// Without a drawable there is no aspect ratio, so default measuring applies.
		if (drawable == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else if (adjustWidth && adjustHeight)
		{
			final double iw = drawable.getIntrinsicWidth();
			final double ih = drawable.getIntrinsicHeight();
			// Drawables without an intrinsic size, such as plain colors, report -1 and fall back
			// to default measuring.
			if ((iw > 0) && (ih > 0))
			{
					/*
					 * Fit drawable into specified view width and height
					 */
				final double scale = Math.min(Math.abs(desiredWidth / iw),
					Math.abs(desiredHeight / ih));
				// Adding 0.5 before the int cast rounds to the nearest pixel. EXACTLY makes super
				// keep these sizes, with the padding added back.
				super.onMeasure(MeasureSpec.makeMeasureSpec(
						hpad + (int) (0.5 + (iw * scale)),
						MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(
						vpad + (int) (0.5 + (ih * scale)),
						MeasureSpec.EXACTLY));
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustWidth)
		{
			final double iw = drawable.getIntrinsicWidth();
			if (iw > 0)
			{
				/*
				 * Fit drawable into desired view width
				 */
				// The height follows the width. A desired width of 480 and a 200x100 drawable give
				// 240, and the width spec is passed on unchanged.
				final int h = (int) (0.5 + (desiredWidth * drawable.getIntrinsicHeight() / iw));
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
						vpad + h, MeasureSpec.EXACTLY));
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else if (adjustHeight)
		{
			final double ih = drawable.getIntrinsicHeight();
			if (ih > 0)
			{
				/*
				 * Fit drawable into desired view height
				 */
				final int w = (int) (0.5 + (desiredHeight * drawable.getIntrinsicWidth() / ih));
				super.onMeasure(MeasureSpec.makeMeasureSpec(
						hpad + w, MeasureSpec.EXACTLY),
					heightMeasureSpec);
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
