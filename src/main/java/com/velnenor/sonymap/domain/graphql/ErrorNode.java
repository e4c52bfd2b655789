/*
 * One GraphQL error entry, of which only the message text is mapped.
 */
package com.velnenor.sonymap.domain.graphql;

public class ErrorNode {
    public String message;
}
