/*
 * Gson target for a user. locationStatus holds the last reported position, and domainIds gives the
 * ids alongside the nested domain objects.
 */
package com.velnenor.sonymap.domain.graphql;

import java.util.List;

public class UserNode {

    public String id;
    public String fullname;
    public String email;
    public String avatarUrl;
    public boolean locationVisible;
    public LocationStatusNode locationStatus;
    public List<String> domainIds;
    public List<DomainNode> domains;

}
