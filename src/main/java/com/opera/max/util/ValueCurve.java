/*
 * Maps an integer input range onto an output value through a gradient built from the start output,
 * optional control points and the end output. Inputs outside the range clamp to the end outputs.
 */
package com.opera.max.util;

import android.util.Pair;

public class ValueCurve implements ColorMapper {
    private final int minInput;
    private final int maxInput;
    private final int startOutput;
    private final int endOutput;
    private final ColorUtils.ColorInterpolator curve;
    private final boolean hasControlPoints;

    /**
     * Control points are kept only while their positions strictly increase inside (0, 1). For
     * example, points at 0.5 and then 0.3 keep only the one at 0.5.
     */
    public ValueCurve(int minInput, int maxInput, int startOutput, int endOutput, Pair<Float, Integer>... controlPoints) {
        this.minInput = minInput;
        // A maxInput below minInput is raised to minInput; map then never reaches the division.
        this.maxInput = Math.max(minInput, maxInput);
        this.startOutput = startOutput;
        this.endOutput = endOutput;
        float lastPos = 0.0F;
        ColorUtils.GradientBuilder builder = new ColorUtils.GradientBuilder();
        builder.addStop(0.0F, startOutput);
        if (controlPoints != null && controlPoints.length > 0) {
            for (Pair<Float, Integer> point : controlPoints) {
                if (point.first > lastPos && point.first < 1.0F) {
                    builder.addStop(point.first, point.second);
                    lastPos = point.first;
                }
            }
        }
        builder.addStop(1.0F, endOutput);
        curve = builder.build();
        hasControlPoints = lastPos > 0.0F;
    }

    @Override
    public int map(int from) {
        int to;
        // Equal start and end outputs with no kept control points make the curve constant, so no
        // interpolation is needed.
        if (startOutput == endOutput && !hasControlPoints) {
            to = startOutput;
        } else if (from >= maxInput) {
            to = endOutput;
        } else if (from <= minInput) {
            to = startOutput;
        } else {
            // With inputs 0 to 200 and from = 50, the gradient position is 0.25.
            float f = 1.0F * (from - minInput) / (maxInput - minInput);
            to = curve.colorAt(f);
        }

        return to;
    }
}
