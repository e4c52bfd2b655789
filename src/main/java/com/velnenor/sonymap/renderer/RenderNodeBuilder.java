/*
 * Turns a MapScene into one RenderNode by batching its lines and fills. Polylines are grouped by
 * draw order, then within each order by width and color. Every visible group becomes one
 * LineBuffer sized with the display density, and each draw order yields one LINE BufferBatch.
 * Polyfills are grouped by draw order only, each group becoming a single FillBuffer in a FILL
 * batch. All batches go into a map sorted by draw order and are then flattened, so the node draws
 * them in ascending order, with the line batch ahead of the fill batch when both share an order.
 */
package com.velnenor.sonymap.renderer;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Pair;

import com.velnenor.debug.Debug;
import com.velnenor.sonymap.floorplan.LineWidth;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Builder to instantiate a {@link RenderNode} from a {@link MapScene}.
 */
public class RenderNodeBuilder {

    private static final Class<?> TAG = RenderNodeBuilder.class;

    private RenderNodeBuilder() {
    }

    public static RenderNode createRenderNode(Resources resources, MapScene mapScene, M modelToWorld) {
        Debug.Timer timer = new Debug.Timer(TAG, "createRenderNode");

        float density = resources.getDisplayMetrics().density;

        SortedMap<Integer, List<BufferBatch>> batches = new TreeMap<>(BY_DRAW_ORDER);

        SortedMap<Integer, List<PolyLine>> linesByDrawOrder = groupBy(
                mapScene.getPolyLines(),
                new KeyFunc<PolyLine, Integer>() {
                    @Override
                    public Integer key(PolyLine polyLine) {
                        return polyLine.getDrawOrder();
                    }
                },
                BY_DRAW_ORDER);

        for (Map.Entry<Integer, List<PolyLine>> entry : linesByDrawOrder.entrySet()) {
            int drawOrder = entry.getKey();
            List<PolyLine> polyLines = entry.getValue();

            SortedMap<LineSpec, List<PolyLine>> byLineSpec = groupBy(
                    polyLines,
                    new KeyFunc<PolyLine, LineSpec>() {
                        @Override
                        public LineSpec key(PolyLine polyLine) {
                            return new LineSpec(polyLine);
                        }
                    },
                    BY_LINE_WEIGHT);

            List<LineBuffer> buffers = new ArrayList<>();

            for (Map.Entry<LineSpec, List<PolyLine>> lineSpecEntry : byLineSpec.entrySet()) {
                LineSpec lineSpec = lineSpecEntry.getKey();
                List<PolyLine> specLines = lineSpecEntry.getValue();

                // Invisible line specs get no buffer.
                if (!lineSpec.isVisible()) {
                    continue;
                }

                LineBuffer buffer = new LineBuffer(lineSpec, specLines, density);
                buffers.add(buffer);
            }

            // A draw order whose specs are all invisible still adds a LINE batch, but with an
            // empty buffer list.
            putList(batches, drawOrder, new BufferBatch(BatchType.LINE, buffers));
        }

        SortedMap<Integer, List<PolyFill>> fillsByDrawOrder = groupBy(
                mapScene.getPolyFills(),
                new KeyFunc<PolyFill, Integer>() {
                    @Override
                    public Integer key(PolyFill polyFill) {
                        return polyFill.getDrawOrder();
                    }
                },
                BY_DRAW_ORDER);

        for (Map.Entry<Integer, List<PolyFill>> entry : fillsByDrawOrder.entrySet()) {
            int drawOrder = entry.getKey();
            List<PolyFill> polyFills = entry.getValue();

            List<FillBuffer> buffers = Collections.singletonList(new FillBuffer(polyFills));

            putList(batches, drawOrder, new BufferBatch(BatchType.FILL, buffers));
        }

        // flatten keeps the TreeMap's ascending key order and, inside each key, the order in which
        // batches were added.
        RenderNode renderNode = new RenderNode(flatten(batches.values()), modelToWorld);
        timer.complete();

        return renderNode;
    }

    private static <V, C extends Collection<V>> Collection<V> flatten(Collection<C> collection) {
        Collection<V> result = new ArrayList<>();
        for (C items : collection) {
            result.addAll(items);
        }
        return result;
    }

    private interface KeyFunc<T, K> {
        K key(T item);
    }

    /**
     * Items keep their input order inside each group. The comparator, not equals, decides which
     * keys count as the same group.
     */
    private static <K, P extends PolyBase> SortedMap<K, List<P>> groupBy(List<P> items, KeyFunc<P, K> keyFunc, Comparator<K> keyOrder) {
        SortedMap<K, List<P>> map = new TreeMap<>(keyOrder);
        for (P item : items) {
            K key = keyFunc.key(item);
            putList(map, key, item);
        }
        return map;
    }

    private static final Comparator<Integer> BY_DRAW_ORDER = new Comparator<Integer>() {
        @Override
        public int compare(Integer lhs, Integer rhs) {
            return lhs - rhs;
        }
    };

    private static final Comparator<LineSpec> BY_LINE_WEIGHT = new Comparator<LineSpec>() {
        @Override
        public int compare(LineSpec lhs, LineSpec rhs) {
            int result = lhs.getWidth().compareTo(rhs.getWidth());
            if (result == 0) {
                // colorWeight ranks lighter, more opaque colors first: opaque white gives
                // -(765)*255 = -195075 and opaque black gives 0, so at equal width white sorts
                // before black.
                result = colorWeight(lhs.getColor()) - colorWeight(rhs.getColor());
            }
            // Comparing the raw color last keeps different colors with equal weight apart. The
            // TreeMap treats a comparison of 0 as the same key, so without this step such colors
            // would merge into one LineSpec.
            if (result == 0) {
                result = Integer.valueOf(lhs.getColor()).compareTo(rhs.getColor());
            }
            return result;
        }

        private int colorWeight(int c) {
            return -(Color.red(c) + Color.green(c) + Color.blue(c)) * Color.alpha(c);
        }
    };

    /**
     * Creates the list the first time a key is used; later values for that key are appended in
     * call order.
     */
    private static <K, V> void putList(Map<K, List<V>> map, K key, V value) {
        List<V> val = map.get(key);
        if (val == null) {
            val = new ArrayList<>();
            map.put(key, val);
        }
        val.add(value);
    }

    /**
     * Pair of line width and color used as the grouping key; inside the TreeMap, BY_LINE_WEIGHT
     * alone decides how these keys are ordered and matched.
     */
    static class LineSpec extends Pair<LineWidth, Integer> {

        LineSpec(PolyLine polyLine) {
            super(polyLine.getLineWidth(), polyLine.getLineColor());
        }

        LineWidth getWidth() {
            return first;
        }

        int getColor() {
            return second;
        }

        /**
         * Visible only when the width is not LineWidth.ZERO and the color's alpha is above 0.
         */
        public boolean isVisible() {
            return getWidth() != LineWidth.ZERO && Color.alpha(getColor()) > 0;
        }
    }
}
