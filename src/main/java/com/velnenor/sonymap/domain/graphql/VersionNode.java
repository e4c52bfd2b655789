/*
 * A published data version, with its target channels and its creation and import times kept as
 * strings.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class VersionNode {
    public String id;
    public String message;
    public List<String> channels;
    public String domainId;
    public String importedAt;
    public String createdAt;
}
