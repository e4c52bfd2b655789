/*
 * Autocomplete matches split into users and rooms; each list is null when absent.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class SearchResultsNode {
    public List<UserNode> users;
    public List<RoomNode> rooms;
}
