/*
 * Static helpers for the JPA layer: one shortens strings to a length, the other converts a list of
 * entities into their DTOs through Entity.asDTO.
 */
package com.garletia.mmc.tracking.repository.jpa;

import java.util.ArrayList;
import java.util.List;

public final class Entities {

    private Entities() {}

    public static String truncate(String original, int length) {
        if(original == null) {
            return null;
        }

        // With length 5, "abcdefg" becomes "abcde" and "abc" is returned unchanged.
        return original.length() >= length ? original.substring(0, length) : original;
    }

    public static <T> List<T> asDTOs(List<? extends Entity<T>> entities) {
        List<T> dtos = new ArrayList<T>(entities.size());
        for(Entity<T> entity : entities) {
            dtos.add(entity.asDTO());
        }

        return dtos;
    }

}
