/*
 * Holds one piece of room equipment under the JSON keys given by @SerializedName. It defines no
 * equals or hashCode, so two instances with the same values are still unequal.
 */
package com.velnenor.androidapp.smartmeetingroom.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * This class represents a piece of equipment of a room, such as a projector.
 *
 */
public class Equipment {

    @SerializedName("id")
    private long mId;

    @SerializedName("typeOfEquipment")
    private String mTypeOfEquipment;

    @SerializedName("equipmentDescription")
    private String mEquipmentDescription;

    public Equipment(long id, String typeOfEquipment, String equipmentDescription) {
        mId = id;
        mTypeOfEquipment = typeOfEquipment;
        mEquipmentDescription = equipmentDescription;
    }

    /**
     * Leaves id at 0 and both strings null.
     */
    public Equipment() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getTypeOfEquipment() {
        return mTypeOfEquipment;
    }

    public void setTypeOfEquipment(String typeOfEquipment) {
        mTypeOfEquipment = typeOfEquipment;
    }

    public String getEquipmentDescription() {
        return mEquipmentDescription;
    }

    public void setEquipmentDescription(String equipmentDescription) {
        mEquipmentDescription = equipmentDescription;
    }

    /**
     * Create an Equipment instance from a JsonObject keyed by the @SerializedName names.
     */
    public static Equipment fromJsonObject(final JsonObject jsonEquipment) {
        // Gson fills the fields by their @SerializedName keys: a missing key keeps the default,
        // unknown keys are ignored, and a value of the wrong type makes Gson throw.
        return new Gson().fromJson(jsonEquipment, Equipment.class);
    }
}
