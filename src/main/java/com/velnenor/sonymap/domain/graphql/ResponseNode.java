/*
 * Top-level GraphQL reply with data and errors. isSuccessful accepts a reply only when it exists
 * and carries no errors list.
 */
package com.velnenor.sonymap.domain.graphql;

import com.velnenor.debug.Debug;

import java.util.List;

public class ResponseNode {
    private static Class<?> TAG = ResponseNode.class;

    public List<ErrorNode> errors;
    public DataNode data;

    public static boolean isSuccessful(ResponseNode response) {
        // This block only logs; the result below does not depend on debug mode.
        if (Debug.DEBUGMODE) {
            if (response == null) {
                Debug.D.logD(TAG, "Null response");
            } else if (response.errors != null) {
                Debug.D.logD(TAG, "Failed errors=" + response.errors);
                for (ErrorNode error : response.errors) {
                    Debug.D.logD(TAG, "  message: " + error.message);
                }
            }
        }
        // An errors list that is present but empty still counts as failure. data is not checked,
        // so a successful reply may still have null data.
        return response != null && response.errors == null;
    }
}
