/*
 * An entity that can turn itself into a DTO of type T, as Entities.asDTOs expects.
 */
package com.garletia.mmc.tracking.repository.jpa;

public interface Entity <T> {

    T asDTO();

}
