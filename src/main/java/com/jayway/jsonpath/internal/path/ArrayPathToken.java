/*
 * Evaluates one array step of a JSON path, either a list of explicit indexes or a slice, against
 * the current model. evaluate first checks through the configured JSON provider that the model is
 * an array, then passes each selected position to handleArrayIndex. Each constructor sets exactly
 * one of the two operation fields, and that field decides both the path fragment and which
 * evaluation branch runs.
 */
package com.jayway.jsonpath.internal.path;

import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.internal.PathRef;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayPathToken extends PathToken {

    public final ArraySliceOperation arraySliceOperation;
    public final ArrayIndexOperation arrayIndexOperation;

    public static final Logger logger = LoggerFactory.getLogger(ArrayPathToken.class);

    public ArrayPathToken(ArraySliceOperation arraySliceOperation) {
        this.arraySliceOperation = arraySliceOperation;
        this.arrayIndexOperation = null;
    }

    public ArrayPathToken(ArrayIndexOperation arrayIndexOperation) {
        this.arrayIndexOperation = arrayIndexOperation;
        this.arraySliceOperation = null;
    }

    @Override
    public String getPathFragment() {
        if(arrayIndexOperation != null){
            return arrayIndexOperation.toString();
        } else {
            return arraySliceOperation.toString();
        }
    }

    @Override
    public void evaluate(String currentPath, PathRef parent, Object model, EvaluationContextImpl ctx) {
        if (!checkArrayModel(currentPath, model, ctx)) {
            return;
        }

        if (arraySliceOperation != null) {
            evaluateSliceOperation(currentPath, model, ctx);
        } else {
            evaluateArrayIndices(currentPath, model, ctx);
        }

    }

    /**
     * A token is definite only when it picks a single index, such as [2]; a list like [1,3] or any
     * slice can yield several results.
     */
    @Override
    public boolean isTokenDefinite() {
        return arrayIndexOperation != null && arrayIndexOperation.indexes().size() == 1;
    }

    private void evaluateArrayIndices(String currentPath, Object model, EvaluationContextImpl ctx) {

        if (checkArrayModel(currentPath, model, ctx)) {
            if (arrayIndexOperation.indexes().size() == 1) {
                handleArrayIndex(arrayIndexOperation.indexes().get(0), currentPath, model, ctx);
            } else {
                // Indexes are visited in the order they appear in the list, so [3,1] handles 3
                // before 1.
                for (int index : arrayIndexOperation.indexes()) {
                    handleArrayIndex(index, currentPath, model, ctx);
                }
            }
        }
    }

    private void evaluateSliceOperation(String currentPath, Object model, EvaluationContextImpl ctx) {

        if (checkArrayModel(currentPath, model, ctx)) {
            switch (arraySliceOperation.operation()) {
                case SLICE_FROM:
                    final int f = arraySliceOperation.from();
                    final int lengthFrom = sliceLength(model, ctx);

                    // A negative start counts back from the end: with length 5, [-2:] gives 3 and
                    // visits 3 and 4, while [-7:] gives -2, which Math.max clamps to 0.
                    final int fromIndex = Math.max(0, f < 0 ? lengthFrom + f : f);
                    // toIndex is used only in the debug message; the loop below runs up to
                    // lengthFrom.
                    int toIndex = lengthFrom - 1;

                    logger.debug("Slice from index on array with length: {}. From index: {} to: {}. Input: {}", lengthFrom, fromIndex, toIndex, toString());

                    // A start at or past the end, such as [7:] on length 5, visits nothing.
                    if (lengthFrom != 0 && fromIndex < lengthFrom) {

                        for (int i = fromIndex; i < lengthFrom; i++) {
                            handleArrayIndex(i, currentPath, model, ctx);
                        }
                    }

                    break;

                case SLICE_TO:
                    int lengthTo = sliceLength(model, ctx);

                    if (lengthTo != 0) {
                        // A negative end also counts back from the end, and the end is exclusive:
                        // with length 5, [:-1] gives 4 and visits 0 to 3, and [:10] is clamped to
                        // 5.
                        int endIndexTo = Math.min(lengthTo, arraySliceOperation.to() >= 0 ? arraySliceOperation.to() : arraySliceOperation.to() + lengthTo);

                        logger.debug("Slice to index on array with length: {}. From index: 0 to: {}. Input: {}", lengthTo, endIndexTo, toString());

                        for (int i = 0; i < endIndexTo; i++) {
                            handleArrayIndex(i, currentPath, model, ctx);
                        }
                    }

                    break;

                case SLICE_BETWEEN:
                    int sliceStart = arraySliceOperation.from();
                    int lengthBetween = sliceLength(model, ctx);
                    // Only the end is clamped to the length and the start is used as given, so
                    // with length 5, [1:3] visits 1 and 2 and [2:9] visits 2 to 4.
                    int endIndex = Math.min(lengthBetween, arraySliceOperation.to());

                    // An empty or reversed range such as [3:1] visits nothing.
                    if (sliceStart < endIndex && lengthBetween != 0) {

                        logger.debug("Slice between indexes on array with length: {}. From index: {} to: {}. Input: {}", lengthBetween, sliceStart, endIndex, toString());

                        for (int i = sliceStart; i < endIndex; i++) {
                            handleArrayIndex(i, currentPath, model, ctx);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only for an array model. A null or non-array model throws PathNotFoundException
     * when the path before this token is definite; otherwise the method returns false and the
     * token adds no result.
     */
    public boolean checkArrayModel(String currentPath, Object model, EvaluationContextImpl ctx) {

        if (model == null) {
            if (isUpstreamDefinite()) {
                throw new PathNotFoundException("The path " + currentPath + " is null");
            }

            return false;
        }

        if (!ctx.configuration().jsonProvider().isArray(model)) {
            if (isUpstreamDefinite()) {
                throw new PathNotFoundException(String.format("Filter: %s can only be applied to arrays. Current context is: %s", toString(), model));
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * The length comes from the configured JSON provider, so the slice bounds follow whatever
     * array type that provider uses.
     */
    private int sliceLength(Object model, EvaluationContextImpl ctx) {
        return ctx.configuration().jsonProvider().length(model);
    }
}
