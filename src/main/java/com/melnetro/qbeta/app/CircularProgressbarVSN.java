/*
 * Draws a ProgressBar as a ring: a full background circle, a progress arc that starts at the top
 * and sweeps clockwise by progress/max of 360 degrees, and up to five lines of centred text
 * stacked down the middle. init reads the styled attributes and sets up one Paint per element.
 * onMeasure forces a square and computes the arc bounds that onDraw uses. The setters store a text
 * or colour and invalidate so onDraw runs again. animateProgressTo moves progress over a linear
 * one-second ramp and reports start, each change and finish to an optional listener.
 */
package com.melnetro.qbeta.app;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.melnetro.qbeta.R;

public class CircularProgressbarVSN extends ProgressBar {

    /**
     * Default for mStrokeWidth, in raw pixels, used when the strokeWidth attribute is absent.
     */
    private static final int STROKE_WIDTH = 20;
    /**
     * When empty, onDraw draws none of the five text lines.
     */
    private String mTotalAudits = "";
    /**
     * When empty, onDraw moves the total text down by half a line so it sits lower in the ring.
     */
    private String mAuditsToday = "";
    private String mCompleted = "";
    private String mLeft = "";

    private String mDelayed = "";
    /**
     * Parsed with Color.parseColor in init and again on every draw, so it must always hold a
     * string that parseColor accepts.
     */
    private String mProgressColor = "";
    private int mStrokeWidth = STROKE_WIDTH;

    /**
     * Filled in by onMeasure and shared by both arcs, so it stays an empty rectangle until the
     * first measure pass.
     */
    private final RectF mCircleBounds = new RectF();
    private final Paint mProgressColorPaint = new Paint();
    private final Paint mBackgroundColorPaint = new Paint();
    private final Paint mTotalAuditsPaint = new Paint();
    private final Paint mAuditsTodayPaint = new Paint();
    private final Paint mCompletedPaint = new Paint();

    private final Paint mleftPaint = new Paint();
    private final Paint mDelayedPaint = new Paint();
    private boolean mHasShadow = true;
    /**
     * Shadow colour for the progress arc; used only while mHasShadow is true.
     */
    private int mShadowColor = 0xFF000000;

    public CircularProgressbarVSN(Context context) {
        super(context);
        init(null, 0);
    }

    public CircularProgressbarVSN(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public CircularProgressbarVSN(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Every constructor calls this, so it runs before the first draw. A null attrs leaves every
     * text field at its empty default.
     */
    public void init(AttributeSet attrs, int defStyle) {

        //Load attributes
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // Every read from this TypedArray has to happen before the recycle call further down.
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircularProgressBar, defStyle, 0);

        final Resources res = getResources();

        mHasShadow = a.getBoolean(R.styleable.CircularProgressBar_hasShadow, true);

        String mgr_progress_color = a.getString(R.styleable.CircularProgressBar_mgr_progress_color);

        String mgr_back_color = a.getString(R.styleable.CircularProgressBar_mgr_background_color);

        if (mgr_back_color == null) {
            mBackgroundColorPaint.setColor(res.getColor(R.color.colorDarkTheme));
        } else {
            mBackgroundColorPaint.setColor(res.getColor(R.color.colorDarkTheme));
        }


        String mgr_total_audits_color = a.getString(R.styleable.CircularProgressBar_mgr_total_audits_color);

        if (mgr_total_audits_color == null) {
            mTotalAuditsPaint.setColor(res.getColor(R.color.tabColor));
        } else {
            mTotalAuditsPaint.setColor(res.getColor(R.color.tabColor));
        }


        String mgr_todays_audits_color = a.getString(R.styleable.CircularProgressBar_mgr_todays_audits_color);

        if (mgr_todays_audits_color == null) {
            mAuditsTodayPaint.setColor(res.getColor(R.color.tabColor));
        } else {
            mAuditsTodayPaint.setColor(res.getColor(R.color.tabColor));
        }

        String mgr_completed_audits_color = a.getString(R.styleable.CircularProgressBar_mgr_todays_audits_color);

        if (mgr_completed_audits_color == null) {
            mCompletedPaint.setColor(res.getColor(R.color.colorGreen));
        } else {
            mCompletedPaint.setColor(res.getColor(R.color.colorGreen));
        }


        String mgr_delayed_audits_color = a.getString(R.styleable.CircularProgressBar_mgr_todays_audits_color);

        if (mgr_delayed_audits_color == null) {
            mDelayedPaint.setColor(Color.parseColor("#E11E26"));
        } else {
            mDelayedPaint.setColor(Color.parseColor("#E11E26"));
        }

        String mgr_left_audits_color = a.getString(R.styleable.CircularProgressBar_mgr_todays_audits_color);

        if (mgr_left_audits_color == null) {
            mleftPaint.setColor(Color.parseColor("#ECAA41"));
        } else {
            mleftPaint.setColor(Color.parseColor("#ECAA41"));
        }


        // Each text attribute replaces its empty default only when it is present in XML.
        String value;

        value = a.getString(R.styleable.CircularProgressBar_mgr_total_audits);
        if (value != null)
            mTotalAudits = value;

        value = a.getString(R.styleable.CircularProgressBar_mgr_todays_audits);
        if (value != null)
            mAuditsToday = value;


        value = a.getString(R.styleable.CircularProgressBar_mgr_completed_audits);
        if (value != null)
            mCompleted = value;


        value = a.getString(R.styleable.CircularProgressBar_mgr_delayed_audits);
        if (value != null)
            mDelayed = value;


        // Reads the styleable entry at raw index 8 into mLeft.
        value = a.getString(8);
        if (value != null)
            mLeft = value;


        value = a.getString(R.styleable.CircularProgressBar_mgr_progress_color);
        if (value != null)
            mProgressColor = value;


        if (mgr_todays_audits_color == null) {
            mProgressColorPaint.setColor(Color.parseColor(mProgressColor));
        } else {
            mProgressColorPaint.setColor(Color.parseColor(mProgressColor));
        }

        // Read as a plain int, so the value is used as pixels without density scaling, for both
        // the background stroke and the inset of the bounds.
        mStrokeWidth = a.getInt(R.styleable.CircularProgressBar_mgr_strokeWidth, STROKE_WIDTH);

        // Releases the TypedArray; it must not be used after this call.
        a.recycle();

        // The progress arc is a fixed 6dp, independent of mStrokeWidth. At density 2.0 this gives
        // 12px.
        int progressStrokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources()
                .getDisplayMetrics());

        mProgressColorPaint.setAntiAlias(true);
        mProgressColorPaint.setStyle(Paint.Style.STROKE);
        mProgressColorPaint.setStrokeWidth(progressStrokeWidth);

        mBackgroundColorPaint.setAntiAlias(true);
        mBackgroundColorPaint.setStyle(Paint.Style.STROKE);
        mBackgroundColorPaint.setStrokeWidth(mStrokeWidth);

        // Set up the text paints
        int mgr_total_audits_text_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources()
                .getDisplayMetrics());
        // Text sizes of 30, 12 and 10 dp are converted to pixels and truncated by the int cast;
        // for example, 12dp at density 1.5 gives 18px.
        int mgr_other_text_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources()
                .getDisplayMetrics());

        int mgr_other_small_text_size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                .getDisplayMetrics());

        mTotalAuditsPaint.setTextSize(mgr_total_audits_text_size);
        mTotalAuditsPaint.setStyle(Paint.Style.FILL);
        mTotalAuditsPaint.setAntiAlias(true);
        mTotalAuditsPaint.setTypeface(Typeface.create("Lato-Regular", Typeface.BOLD));

        mAuditsTodayPaint.setTextSize(mgr_other_text_size);
        mAuditsTodayPaint.setStyle(Paint.Style.FILL);
        mAuditsTodayPaint.setAntiAlias(true);
        mAuditsTodayPaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));

        mCompletedPaint.setTextSize(mgr_other_small_text_size);
        mCompletedPaint.setStyle(Paint.Style.FILL);
        mCompletedPaint.setAntiAlias(true);
        mCompletedPaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));


        mDelayedPaint.setTextSize(mgr_other_small_text_size);
        mDelayedPaint.setStyle(Paint.Style.FILL);
        mDelayedPaint.setAntiAlias(true);
        mDelayedPaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));

        mleftPaint.setTextSize(mgr_other_small_text_size);
        mleftPaint.setStyle(Paint.Style.FILL);
        mleftPaint.setAntiAlias(true);
        mleftPaint.setTypeface(Typeface.create("Roboto-Thin", Typeface.NORMAL));

    }

    /**
     * Drawing order is background ring, progress arc, text, and then ProgressBar's own drawing on
     * top. The method is synchronized like the setters, so a draw does not interleave with a field
     * update made through them.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        mBackgroundColorPaint.setShadowLayer(1, 0, 1, Color.parseColor("#F0F0F0"));
        canvas.drawArc(mCircleBounds, 0, 360, false, mBackgroundColorPaint);

        int progress = getProgress();
        // For example, progress 25 of max 100 gives a 90 degree sweep. When max is 0 or less, the
        // sweep is 0, which avoids dividing by zero.
        float scale = getMax() > 0 ? (float) progress / getMax() * 360 : 0;

        // The colour is parsed again on each draw so that a value from setProgressColor takes
        // effect on the next frame.
        mProgressColorPaint.setColor(Color.parseColor(mProgressColor));
        // hasShadow only decides whether the progress arc casts its shadow.
        if (mHasShadow) {
            mProgressColorPaint.setShadowLayer(3, 0, 1, mShadowColor);
        }
        // A positive sweep from 270 degrees runs clockwise from the top.
        canvas.drawArc(mCircleBounds, 270f, scale, false, mProgressColorPaint); // 270 is top

        // Only the total text controls whether text is drawn; the other four lines are drawn even
        // when empty.
        if (!TextUtils.isEmpty(mTotalAudits)) {
            // Centres the text horizontally: with a width of 300 and text 60px wide, x = 150 - 30
            // = 120.
            int xPos = (int) (getMeasuredWidth() / 2 - mTotalAuditsPaint.measureText(mTotalAudits) / 2);
            // The first baseline sits at height / 2.7; for example, a height of 300 gives 111.
            int yPos = (int) ((getMeasuredHeight() / 2.7));

            float desc2 = mTotalAuditsPaint.descent();
            float asc2 = mTotalAuditsPaint.ascent();
            // Ascent is negative, so an ascent of -30 and a descent of 8 give a step of 22. This
            // single step, taken from the large total paint, spaces every following line.
            float height = Math.abs((desc2 + asc2));

            if (TextUtils.isEmpty(mAuditsToday)) {
                yPos = (int) (yPos + (height / 2.0f));
            }

            canvas.drawText(mTotalAudits, xPos, yPos, mTotalAuditsPaint);

            // Each later line is centred with its own paint's width but is moved down by the same
            // step. The order is today, completed, delayed, then left.
            xPos = (int) (getMeasuredWidth() / 2 - mAuditsTodayPaint.measureText(mAuditsToday) / 2);
            // should consider about descent
            yPos = (int) (yPos + height);
            canvas.drawText(mAuditsToday, xPos, yPos, mAuditsTodayPaint);

            xPos = (int) (getMeasuredWidth() / 2 - mCompletedPaint.measureText(mCompleted) / 2);
            // should consider about descent
            yPos = (int) (yPos + height);
            canvas.drawText(mCompleted, xPos, yPos, mCompletedPaint);

            xPos = (int) (getMeasuredWidth() / 2 - mDelayedPaint.measureText(mDelayed) / 2);
            // should consider about descent
            yPos = (int) (yPos + height);
            canvas.drawText(mDelayed, xPos, yPos, mDelayedPaint);

            xPos = (int) (getMeasuredWidth() / 2 - mleftPaint.measureText(mLeft) / 2);
            // should consider about descent
            yPos = (int) (yPos + height);
            canvas.drawText(mLeft, xPos, yPos, mleftPaint);



        }

        // Runs after the custom drawing, so anything ProgressBar itself draws appears on top of
        // the ring and text.
        super.onDraw(canvas);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the smaller of the two default sizes. For example, with 400 by 300 and a stroke of
        // 20, the arc bounds become 20 to 280 on both axes.
        final int min = Math.min(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        // For example, min 300 gives 300 x 300.
        setMeasuredDimension(min, min);
        // The arc stroke is centred on these bounds, inset by the configured stroke width on each
        // edge.
        mCircleBounds.set(mStrokeWidth, mStrokeWidth, min - mStrokeWidth, min - mStrokeWidth);
    }

    @Override
    public synchronized void setProgress(int progress) {
        // The explicit invalidate makes onDraw run again with the new value for the arc.
        super.setProgress(progress);
        invalidate();
    }

    public void animateProgressTo(int start, final int end, final ProgressAnimationListenerVSN listener) {
        // A non-zero start is shown at once. A start of 0 is reached through the first animation
        // update, and only if the current progress differs.
        if (start != 0) {
            setProgress(start);
        }

        // Animates a float from start to end over 1000 ms at a constant rate.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "animateProgress", start, end);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Because the update listener truncates floats, this call makes the bar end
                // exactly at end. On Android, cancel also calls onAnimationEnd, so a cancelled run
                // jumps to end as well.
                setProgress(end);
                if (listener != null) {
                    listener.onAnimationFinish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        animator.addUpdateListener(valueAnimator -> {
            // The int cast truncates, so 42.9 becomes 42. Frames that do not change the integer
            // are skipped, so the listener hears only about changed values.
            int value = ((Float) valueAnimator.getAnimatedValue()).intValue();
            if (value != getProgress()) {
                setProgress(value);
                if (listener != null) {
                    listener.onAnimationProgress(value);
                }
            }
        });

        animator.start();
    }

    /**
     * Optional callbacks for animateProgressTo; passing null skips every notification.
     */
    public interface ProgressAnimationListenerVSN {
        void onAnimationStart();

        void onAnimationFinish();

        void onAnimationProgress(int progress);
    }

    /**
     * Setting this to an empty string hides all text on the next draw.
     */
    public synchronized void setTotalAudits(String totalaudits) {
        this.mTotalAudits = totalaudits;
        invalidate();
    }

    public synchronized void setAuditsToday(String auditstoday) {
        this.mAuditsToday = auditstoday;
        invalidate();
    }

    public synchronized void setCompleted(String completed) {
        this.mCompleted = completed;
        invalidate();
    }

    public synchronized void setDelayed(String delayed) {
        this.mDelayed = delayed;
        invalidate();
    }

    public synchronized void setLeft(String left) {
        this.mLeft = left;
        invalidate();
    }

    /**
     * The string must be accepted by Color.parseColor, because onDraw parses it on every frame.
     */
    public synchronized void setProgressColor(String progresscolor) {
        this.mProgressColor = progresscolor;
        invalidate();
    }


    public String getTotalAudits() {
        return mTotalAudits;
    }


}
