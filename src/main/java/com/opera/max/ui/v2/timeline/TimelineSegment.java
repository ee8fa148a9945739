/*
 * A View that draws one vertical slice of the timeline: a plain or dotted line, or a line with one
 * or two stamp bitmaps on it. Its look comes from an immutable SegmentProps built by the static
 * factories. setProps picks between a relayout and a redraw. onMeasure sizes the view by segment
 * type and bitmap. onDraw splits the padded height into parts, each drawn with its own color, and
 * skips any color whose alpha is 0.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;

public class TimelineSegment extends View {

    public enum SegmentType {
        LINE,
        LINE_PARTS,
        DOTS_TOP_BOTTOM,
        DOT_TOP,
        DOT_BOTTOM,
        DOT_CENTER,
    }

    public enum LineStyle {
        SOLID,
        DOTTED,
    }

    /**
     * Distance from the padded top or bottom edge to the center of a top or bottom dot.
     */
    private int dotEdgeOffset;
    /**
     * Stroke width of every line, width of line-only segments, and the unit for dash length and
     * gap.
     */
    private int thickness;
    /**
     * The default color is 0, which has zero alpha, so a view with no props set draws nothing.
     */
    private SegmentProps props = SegmentProps.ofLine(LineStyle.SOLID, 0);
    /**
     * One paint is shared by all parts; each draw call sets its color first.
     */
    private final Paint paint = new Paint();

    public TimelineSegment(Context context) {
        super(context);
        init(context);
    }

    public TimelineSegment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TimelineSegment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        thickness = res.getDimensionPixelSize(R.dimen.v2_timeline_thickness);
        dotEdgeOffset = res.getDimensionPixelOffset(R.dimen.v2_timeline_dot_edge_offset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(thickness);
    }

    public void setProps(SegmentProps props) {
        assert props != null;
        // The props instance is replaced only when some field differs.
        if (props != null && !this.props.matches(props)) {
            // Measured size depends on the type and, for dot types, on the bitmap, so a change in
            // either forces a relayout; color or style changes only need a redraw.
            boolean requestLayout = this.props.getType() != props.getType()
                    || (props.getType() != SegmentType.LINE && props.getType() != SegmentType.LINE_PARTS
                    && this.props.getBitmap() != props.getBitmap());
            this.props = props;
            if (requestLayout) {
                requestLayout();
            } else {
                invalidate();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        switch (props.getType()) {
            case LINE:
            case LINE_PARTS:
                width = thickness;
                break;

            // Deliberate fall-through: two dots add the bitmap height and then twice the offset.
            // Example with thickness 4, a 24x24 stamp and an offset of 12: DOTS_TOP_BOTTOM
            // measures 24x48, while the single-dot types measure 24x24. Line types ask for a
            // height of 0, leaving the height to the parent.
            case DOTS_TOP_BOTTOM:
                height = props.getBitmap().getHeight();
            case DOT_TOP:
            case DOT_BOTTOM:
            case DOT_CENTER:
                width = Math.max(thickness, props.getBitmap().getWidth());
                height += dotEdgeOffset * 2;
                break;
        }

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        // resolveSizeAndState lets exact or at-most specs from the parent override the wanted
        // size.
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, 0),
                resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        int top = getPaddingTop();
        int dotTop = top + dotEdgeOffset;
        int bottom = height - getPaddingBottom();
        int dotBottom = bottom - dotEdgeOffset;

        float cx = getPaddingLeft() + (width - getPaddingLeft() - getPaddingRight()) / 2f;
        float cy = top + (bottom - top) / 2f;

        switch (props.getType()) {
            case LINE: {
                drawSegment(canvas, props.getLineStyle(), props.getLineWidth(),
                        cx, top, bottom);
            } break;

            case LINE_PARTS: {
                // The middle part is the smaller of a third of the height and six thicknesses,
                // centered. Example: a 300 px height and thickness 4 give min(100, 24) = 24 and dy
                // = 138, so the parts are 0–138, 138–162 and 162–300.
                float dy = (bottom - top - Math.min((bottom - top) / 3f, thickness * 6)) / 2f;
                drawSegment(canvas, LineStyle.SOLID, props.getPartTop(),
                        cx, top, top + dy);
                // The middle part's color is the value stored as lineWidth, as it is for the LINE
                // and DOTS_TOP_BOTTOM middles.
                drawSegmentPart(canvas, props.getLineStyle(), props.getLineWidth(),
                        cx, top + dy, bottom - dy, true);
                drawSegment(canvas, LineStyle.SOLID, props.getPartBottom(),
                        cx, bottom - dy, bottom);
            } break;

            case DOTS_TOP_BOTTOM: {
                drawSegment(canvas, LineStyle.SOLID, props.getPartTop(),
                        cx, top, dotTop);
                drawSegment(canvas, props.getLineStyle(), props.getLineWidth(),
                        cx, dotTop, dotBottom);
                drawSegment(canvas, LineStyle.SOLID, props.getPartBottom(),
                        cx, dotBottom, bottom);
                // Dots are drawn after the lines so the bitmaps cover the line ends meeting them.
                drawDot(canvas, cx, dotTop);
                drawDot(canvas, cx, dotBottom);
            } break;

            case DOT_TOP: {
                drawSegment(canvas, LineStyle.SOLID, props.getPartTop(),
                        cx, top, dotTop);
                drawSegment(canvas, LineStyle.SOLID, props.getPartBottom(),
                        cx, dotTop, bottom);
                drawDot(canvas, cx, dotTop);
            } break;

            case DOT_BOTTOM: {
                drawSegment(canvas, LineStyle.SOLID, props.getPartTop(),
                        cx, top, dotBottom);
                drawSegment(canvas, LineStyle.SOLID, props.getPartBottom(),
                        cx, dotBottom, bottom);
                drawDot(canvas, cx, dotBottom);
            } break;

            case DOT_CENTER: {
                drawSegment(canvas, LineStyle.SOLID, props.getPartTop(),
                        cx, top, cy);
                drawSegment(canvas, LineStyle.SOLID, props.getPartBottom(),
                        cx, cy, bottom);
                drawDot(canvas, cx, cy);
            } break;
        }
    }

    /**
     * Nothing is drawn for an empty or inverted range or a fully transparent color.
     */
    private void drawSegment(Canvas canvas, LineStyle lineStyle, int color, float x, float top, float bottom) {
        assert lineStyle != null;

        if (top >= bottom) {
            return;
        }

        if (Color.alpha(color) == 0 || lineStyle == null) {
            return;
        }

        paint.setColor(color);

        switch (lineStyle) {
            case DOTTED: {
                if (thickness > 0) {
                    int period = thickness * 2;
                    // Dotting needs a length of at least 4.5 periods, that is 9 thicknesses;
                    // shorter runs, or a thickness of 0, fall through to the SOLID case and draw
                    // one solid line.
                    if (((int)(2 * (bottom - top) / (3 * period))) >= 3) {
                        // Example with thickness 4, period 8 and length 120: a solid line runs
                        // 0–20; dashes run 24–28, 32–36, … 88–92 while middleY steps from 32 to
                        // 96; the loop exits at 104, and the closing solid line runs 96–120.
                        float offset = (bottom - top) / 6f;

                        // Start with line
                        canvas.drawLine(x, top, x, top + offset, paint);

                        // Draw dots
                        float middleStart = bottom - offset;
                        float middleY = top + offset + thickness * 3f;
                        while (middleY <= middleStart) {
                            canvas.drawLine(x, middleY - period, x, middleY - thickness, paint);
                            middleY += period;
                        }

                        // End with line
                        canvas.drawLine(x, middleY - period, x, bottom, paint);
                        return;
                    }
                }
            }

            case SOLID: {
                canvas.drawLine(x, top, x, bottom, paint);
            } break;
        }
    }

    // Draw a dotted middle part of a divided line.
    private void drawSegmentPart(Canvas canvas, LineStyle lineStyle, int color,
                                 float x, float top, float bottom, boolean startWithDot) {
        assert lineStyle != null;

        if (top >= bottom) {
            return;
        }

        if (Color.alpha(color) == 0 || lineStyle == null) {
            return;
        }

        paint.setColor(color);

        switch (lineStyle) {
            case DOTTED: {
                if (thickness > 0) {
                    int period = thickness * 2;

                    // Dashes are one thickness long and start every two thicknesses; with the flag
                    // set, the first dash starts one thickness below top. Example: top 138, bottom
                    // 162 and thickness 4 give dashes 142–146, 150–154 and 158–162. Only each
                    // dash's start is checked against bottom, so the last dash can extend up to
                    // one thickness past it.
                    float middleY = startWithDot ? top + thickness : top;
                    while (middleY < bottom) {
                        canvas.drawLine(x, middleY, x, middleY + thickness, paint);
                        middleY += period;
                    }
                    return;
                }
            }

            case SOLID: {
                canvas.drawLine(x, top, x, bottom, paint);
            } break;
        }
    }

    private void drawDot(Canvas canvas, float cx, float cy) {
        Bitmap bitmap = props.getBitmap();
        assert bitmap != null;
        if (bitmap != null) {
            // The bitmap is centered on the given point; its size does not scale with the view.
            canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2f, cy - bitmap.getHeight() / 2f, null);
        }
    }

    /**
     * An immutable description of one segment. The asserts in the getters mark which fields each
     * type uses. Colors are ARGB ints.
     */
    public static class SegmentProps {

        private final SegmentType type;
        private final Bitmap bitmap;
        private final LineStyle lineStyle;
        private final int lineWidth;
        private final int partTop;
        private final int partBottom;

        public SegmentType getType() {
            return type;
        }

        public Bitmap getBitmap() {
            assert type != SegmentType.LINE && type != SegmentType.LINE_PARTS;
            return bitmap;
        }

        public LineStyle getLineStyle() {
            assert type == SegmentType.LINE || type == SegmentType.LINE_PARTS || type == SegmentType.DOTS_TOP_BOTTOM;
            return lineStyle;
        }

        public int getLineWidth() {
            assert type == SegmentType.LINE || type == SegmentType.LINE_PARTS || type == SegmentType.DOTS_TOP_BOTTOM;
            return lineWidth;
        }

        public int getPartTop() {
            assert type != SegmentType.LINE;
            return partTop;
        }

        public int getPartBottom() {
            assert type != SegmentType.LINE;
            return partBottom;
        }

        private SegmentProps(SegmentType type, Bitmap bitmap, LineStyle lineStyle, int lineWidth, int partTop, int partBottom) {
            this.type = type;
            this.bitmap = bitmap;
            this.lineStyle = lineStyle;
            this.lineWidth = lineWidth;
            this.partTop = partTop;
            this.partBottom = partBottom;
        }

        /**
         * Bitmaps are compared by reference; stamps come from the cached TimelineResources, so the
         * same state gives equal props.
         */
        public boolean matches(SegmentProps props) {
            return type == props.type
                    && bitmap == props.bitmap
                    && lineStyle == props.lineStyle
                    && lineWidth == props.lineWidth
                    && partTop == props.partTop
                    && partBottom == props.partBottom;
        }

        public static SegmentProps ofLine(LineStyle lineStyle, int lineWidth) {
            assert lineStyle != null;
            if (lineStyle == null) {
                lineStyle = LineStyle.SOLID;
            }
            return new SegmentProps(SegmentType.LINE, null, lineStyle, lineWidth, 0, 0);
        }

        public static SegmentProps ofLineParts(LineStyle lineStyle, int partTop, int lineWidth, int partBottom) {
            assert lineStyle != null;
            if (lineStyle == null) {
                lineStyle = LineStyle.SOLID;
            }
            return new SegmentProps(SegmentType.LINE_PARTS, null, lineStyle, lineWidth, partTop, partBottom);
        }

        public static SegmentProps ofDotsTopBottom(Context context, TimelineResources.DataState dotState,
                                                   int partTop, int partBottom) {
            dotState = orDefault(dotState);
            // The solid line between the two dots takes the dot state's color.
            return new SegmentProps(SegmentType.DOTS_TOP_BOTTOM,
                    TimelineResources.getInstance(context).stampFor(dotState),
                    LineStyle.SOLID,
                    TimelineResources.getInstance(context).colorFor(dotState),
                    partTop, partBottom);
        }

        public static SegmentProps ofDotTop(Context context, TimelineResources.DataState dotState, int partTop) {
            dotState = orDefault(dotState);
            // The line below the dot takes the dot state's color, while the caller colors the line
            // above.
            return new SegmentProps(SegmentType.DOT_TOP,
                    TimelineResources.getInstance(context).stampFor(dotState),
                    null,
                    0,
                    partTop,
                    TimelineResources.getInstance(context).colorFor(dotState));
        }

        public static SegmentProps ofDotBottom(Context context, TimelineResources.DataState dotState, int partBottom) {
            dotState = orDefault(dotState);
            // The line above the dot takes the dot state's color, while the caller colors the line
            // below.
            return new SegmentProps(SegmentType.DOT_BOTTOM,
                    TimelineResources.getInstance(context).stampFor(dotState),
                    null,
                    0,
                    TimelineResources.getInstance(context).colorFor(dotState),
                    partBottom);
        }

        public static SegmentProps ofDotCenter(Context context, TimelineResources.DataState dotState,
                                               int partTop, int partBottom) {
            dotState = orDefault(dotState);
            // Only the bitmap comes from the state; the caller colors both halves.
            return new SegmentProps(SegmentType.DOT_CENTER,
                    TimelineResources.getInstance(context).stampFor(dotState),
                    null,
                    0,
                    partTop,
                    partBottom);
        }

        /**
         * A null state fails the assert when assertions are on; otherwise COMPRESSED is used in
         * its place.
         */
        private static TimelineResources.DataState orDefault(TimelineResources.DataState dotState) {
            assert dotState != null;
            if (dotState != null) {
                return dotState;
            }
            return TimelineResources.DataState.COMPRESSED;
        }
    }
}
