/*
 * It declares no fields, so Gson ignores the object's contents and keeps only whether the object
 * was present.
 */
package com.velnenor.sonymap.domain.graphql;

public class FloorPlanAppConfigNode {
}
