/*
 * Works out whether a flow construct is the active or passive member of a high-availability pair
 * by walking a private field and three no-argument methods through reflection.
 */
package com.garletia.mmc.agent.util;

import com.garletia.mmc.agent.v3.dto.FlowInfo;

import java.lang.reflect.Field;

import org.mule.api.construct.FlowConstruct;

public final class HAHelper {

  private HAHelper() {
  }

  public static FlowInfo.HAMode extractHAMode(FlowConstruct flowConstruct) {
    try {
      // Only a field declared directly on the runtime class is found, so a flow class without
      // "gigaSpace" ends in the catch.
      Field gigaSpaceField = flowConstruct.getClass().getDeclaredField("gigaSpace");
      gigaSpaceField.setAccessible(true);
      Object gigaSpace = gigaSpaceField.get(flowConstruct);
      Object space = gigaSpace.getClass().getDeclaredMethod("getSpace").invoke(gigaSpace);
      Object admin = space.getClass().getDeclaredMethod("getRemoteJSpace").invoke(space);
      Object currentMode = admin.getClass().getDeclaredMethod("getSpaceMode").invoke(admin);
      // Only the exact mode text "PRIMARY" maps to ACTIVE; any other mode maps to PASSIVE.
      if (currentMode.toString().equals("PRIMARY")) {
        return FlowInfo.HAMode.ACTIVE;
      }
      return FlowInfo.HAMode.PASSIVE;
    }
    catch (Exception e) {
      // Do nothing.
    }

    // Reached only when a reflective step throws, such as a missing field or method or a null link
    // in the chain, so null means "not determinable".
    return null;
  }
}
